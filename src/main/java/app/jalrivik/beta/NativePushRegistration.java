/*
 * Registers this installation with a push backend over HTTPS and keeps all registration state in
 * one private shared-preferences file. Each request carries a random 32-hex device id and a 64-hex
 * device secret, and the secret is stored encrypted with an AES-GCM key held in the Android
 * keystore. The network operations serialize on LOCK for their whole round trip, while STATE_LOCK
 * guards the short flag writes that disableLocally also makes. A generation counter, incremented
 * only by disableLocally, lets an in-flight enable or updateSettings notice a local disable and
 * drop its result. pendingUnsubscribe is set before subscribing so a later unsubscribe can remove
 * server state after an interrupted or failed registration.
 */
package app.jalrivik.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePushRegistration {
  private static final String PREFS = "beta-native-push-registration";
  /**
   * Keystore alias of the AES key; with a different alias key() would create a new key, decrypting
   * the stored secret would fail, and every network operation would return false.
   */
  private static final String ALIAS = "subcal-beta-fcm-device-secret-v1";
  private static final String ENDPOINT = "https://push-backend.example/api/native-push/user/device";
  /**
   * Held across the HTTP request, so only one of serverReady, enable, refreshToken, updateSettings
   * and unsubscribe talks to the server at a time.
   */
  private static final Object LOCK = new Object();
  /**
   * Short lock around generation checks and flag commits; disableLocally takes only this one, so
   * it does not wait for a request in progress.
   */
  private static final Object STATE_LOCK = new Object();

  private NativePushRegistration() {}

  /**
   * Going through the application context means any activity or service context opens the same
   * file.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * These accessors read false when a flag was never written, as after unsubscribe clears the
   * file.
   */
  static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", false); }
  static boolean needsRefresh(Context context) { return prefs(context).getBoolean("needsRefresh", false); }
  static boolean serverTokenExpired(Context context) { return prefs(context).getBoolean("serverTokenExpired", false); }
  static boolean pendingUnsubscribe(Context context) { return prefs(context).getBoolean("pendingUnsubscribe", false); }

  /** returns a randomly generated per-installation id, not a hardware identifier */
  static String testDeviceId(Context context) {
    SharedPreferences settings = prefs(context);
    // Yields null unless registration is enabled and no server unsubscribe is pending; unlike
    // deviceId it never creates an id.
    if (!settings.getBoolean("enabled", false) || settings.getBoolean("pendingUnsubscribe", false)) return null;
    String id = settings.getString("deviceId", null);
    return id != null && id.matches("[a-f0-9]{32}") ? id
        : null;
  }

  /**
   * Compares serialized forms with the strings stored by enable or updateSettings; with nothing
   * stored the empty default never matches, since a serialized array or object is never empty.
   */
  static boolean sameSettings(Context context, JSONArray games, JSONObject preferences) {
    SharedPreferences settings = prefs(context);
    return games != null && preferences != null &&
        games.toString().equals(settings.getString("games", "")) &&
        preferences.toString().equals(settings.getString("preferences", ""));
  }

  /**
   * Each byte becomes two lowercase hex digits, so 16 bytes give the 32-character id and 32 bytes
   * the 64-character secret; "& 255" maps a signed byte such as -1 to 255, printed as "ff".
   */
  private static String randomHex(int bytes) {
    byte[] random = new byte[bytes];
    new SecureRandom().nextBytes(random);
    StringBuilder out = new StringBuilder(bytes * 2);
    for (byte value : random) out.append(String.format("%02x", value & 255));
    return out.toString();
  }

  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The keystore must be loaded before aliases can be queried; load(null) takes no password.
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    // The key is created only once per alias and limited to GCM without padding, matching the
    // cipher string used in deviceSecret.
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  private static String deviceSecret(SharedPreferences settings) throws Exception {
    String cipherText = settings.getString("secretCipher", null);
    String iv = settings.getString("secretIv", null);
    // Both entries absent means first use: generate, encrypt and store; one present without the
    // other is treated as corrupt below rather than regenerated.
    if (cipherText == null && iv == null) {
      String generated = randomHex(32);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one, read back with getIV for storage.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted = cipher.doFinal(generated.getBytes(StandardCharsets.UTF_8));
      boolean saved = settings.edit()
          .putString("secretCipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .putString("secretIv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit();
      // commit is synchronous; if the secret cannot be persisted it is never returned, so the
      // server never learns a secret this device cannot recover.
      if (!saved) throw new IllegalStateException();
      return generated;
    }
    if (cipherText == null || iv == null) throw new IllegalStateException();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Tag length 128 bits matches the default tag used when encrypting; GCM rejects a wrong key or
    // altered ciphertext with an exception, which the callers turn into false.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
    String secret = new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    // Guards against a decrypted value that is not the 64-hex form randomHex(32) produced.
    if (!secret.matches("[a-f0-9]{64}")) throw new IllegalStateException();
    return secret;
  }

  private static String deviceId(SharedPreferences settings) {
    String id = settings.getString("deviceId", null);
    if (id != null) {
      // A stored id that does not look like randomHex(16) output is an error instead of being
      // silently replaced.
      if (!id.matches("[a-f0-9]{32}")) throw new IllegalStateException();
      return id;
    }
    id = randomHex(16);
    if (!settings.edit().putString("deviceId", id).commit()) throw new IllegalStateException();
    return id;
  }

  /**
   * Games must be at most 30 distinct slugs; preferences need all ten boolean keys, a mode of
   * simple, detailed or interest, a 64-hex interestProfile only in interest mode, optionally up to
   * 200 distinct usedCodes, and nothing else. Example: adding interestProfile while mode is
   * "simple" fails the final key check.
   */
  private static boolean validSettings(JSONArray games, JSONObject preferences) {
    if (games == null || games.length() > 30 || preferences == null) return false;
    HashSet<String> gameIds = new HashSet<>();
    for (int index = 0; index < games.length(); index += 1) {
      Object value = games.opt(index);
      if (!(value instanceof String)) return false;
      String game = (String) value;
      if (!game.matches("[a-z0-9_-]{1,32}") || !gameIds.add(game)) return false;
    }
    String[] booleanKeys = {"pickupStart", "storyStart", "ending", "maintenance",
        "changes", "broadcast", "codes", "resets", "news", "quiet"};
    HashSet<String> allowedKeys = new HashSet<>();
    for (String boolKey : booleanKeys) {
      allowedKeys.add(boolKey);
      // opt gives null for a missing key and a String for "true", so both fail the Boolean test.
      if (!(preferences.opt(boolKey) instanceof Boolean)) return false;
    }
    allowedKeys.add("mode");
    String mode = preferences.optString("mode", "");
    if (!"simple".equals(mode) && !"detailed".equals(mode) && !"interest".equals(mode)) return false;
    if ("interest".equals(mode)) {
      allowedKeys.add("interestProfile");
      if (!preferences.optString("interestProfile", "").matches("[0-9a-f]{64}")) return false;
    }
    allowedKeys.add("usedCodes");
    if (preferences.has("usedCodes")) {
      // A usedCodes value that is present but not an array gives null here and is rejected.
      JSONArray usedCodes = preferences.optJSONArray("usedCodes");
      if (usedCodes == null || usedCodes.length() > 200) return false;
      HashSet<String> seen = new HashSet<>();
      for (int index = 0; index < usedCodes.length(); index += 1) {
        Object value = usedCodes.opt(index);
        if (!(value instanceof String)) return false;
        String code = (String) value;
        // Each code is a game slug, a colon and an uppercase code, for example "alpha:CODE_1";
        // repeats are rejected.
        if (!code.matches("[a-z0-9_-]{1,32}:[A-Z0-9_-]{1,64}") || !seen.add(code)) return false;
      }
    }
    // allowedKeys grew above only for keys that apply, so any leftover key, including an
    // interestProfile outside interest mode, fails.
    Iterator<String> keys = preferences.keys();
    while (keys.hasNext()) if (!allowedKeys.contains(keys.next())) return false;
    return true;
  }

  /**
   * Accepts 32 to 4096 characters from letters, digits and "_.:-"; null is rejected first.
   */
  private static boolean validToken(String token) {
    return token != null && token.length() >= 32 && token.length() <= 4096 &&
        token.matches("[A-Za-z0-9_.:-]+");
  }

  private static JSONObject post(JSONObject payload) { return post(payload, null); }

  /**
   * Returns the parsed JSON body, or null on a body over 32 KiB, a non-2xx status, a reply over
   * 8192 bytes, non-JSON text or any exception.
   */
  private static JSONObject post(JSONObject payload, String cookie) {
    HttpsURLConnection connection = null;
    try {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      if (body.length > 32 * 1024) return null;
      URL url = new URL(ENDPOINT);
      connection = (HttpsURLConnection) url.openConnection();
      // Redirects are not followed, so a 3xx reply falls into the non-2xx null return.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Origin", url.getProtocol() + "://" + url.getHost());
      // Only enable passes a cookie; the other callers use the one-argument overload.
      if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) return null;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream stream = connection.getInputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          // Checked before writing, so at most 8192 bytes are ever buffered.
          if (output.size() + read > 8192) return null;
          output.write(buffer, 0, read);
        }
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception error) {
      return null;
    } finally {
      // Runs on every exit, including the early null returns inside the try.
      if (connection != null) connection.disconnect();
    }
  }

  private static boolean send(JSONObject payload) {
    JSONObject response = post(payload);
    // A reply without ok, or with ok false, counts as failure.
    return response != null && response.optBoolean("ok", false);
  }

  static boolean serverReady(Context context) {
    synchronized (LOCK) {
      try {
        SharedPreferences settings = prefs(context);
        // Disabled registration answers false without any request.
        if (!settings.getBoolean("enabled", false)) return false;
        JSONObject payload = new JSONObject()
            .put("action", "status")
            .put("deviceId", deviceId(settings))
            .put("deviceSecret", deviceSecret(settings));
        JSONObject response = post(payload);
        // The server can only raise these flags here; clearing them is left to successful enable,
        // refreshToken or updateSettings calls.
        if (response != null && response.optBoolean("needsRefresh", false)) {
          settings.edit()
              .putBoolean("needsRefresh", true)
              .putBoolean("serverTokenExpired", true)
              .apply();
        }
        // Both connected and deliveryReady must be true; a null reply means not ready.
        return response != null && response.optBoolean("connected", false) &&
            response.optBoolean("deliveryReady", false);
      } catch (Exception error) {
        return false;
      }
    }
  }

  static boolean enable(
      Context context,
      String token,
      JSONArray games,
      JSONObject preferences,
      String cookie
  ) {
    // Input is validated before taking LOCK, so bad input never waits on a running request.
    if (!validToken(token) || !validSettings(games, preferences)) return false;
    synchronized (LOCK) {
      try {
        SharedPreferences settings = prefs(context);
        // Snapshot of the generation; if disableLocally runs during the request the counter moves
        // and the result is discarded.
        long generation = settings.getLong("generation", 0);
        JSONObject payload = new JSONObject()
            .put("action", "subscribe")
            .put("deviceId", deviceId(settings))
            .put("deviceSecret", deviceSecret(settings))
            .put("fcmToken", token)
            .put("games", games)
            .put("preferences", preferences)
            .put("consent", true);
        // mark a pending unsubscribe before registering so an interrupted registration can be undone later
        synchronized (STATE_LOCK) {
          // Aborts when a disable already happened or the pending flag could not be committed, so
          // no subscribe is sent without the undo marker saved.
          if (settings.getLong("generation", 0) != generation ||
              !settings.edit().putBoolean("pendingUnsubscribe", true).commit()) return false;
        }
        // The request runs outside STATE_LOCK so disableLocally can proceed meanwhile.
        JSONObject response = post(payload, cookie);
        if (response == null || !response.optBoolean("ok", false)) {
          synchronized (STATE_LOCK) {
            settings.edit()
                .putBoolean("enabled", false)
                .putBoolean("pendingUnsubscribe", true)
                .commit();
          }
          return false;
        }
        synchronized (STATE_LOCK) {
          // Success is recorded in one commit only if no disable happened since the snapshot.
          if (settings.getLong("generation", 0) == generation) {
            if (settings.edit()
                .putString("games", games.toString())
                .putString("preferences", preferences.toString())
                .putBoolean("enabled", true)
                .putBoolean("needsRefresh", false)
                .putBoolean("serverTokenExpired", false)
                .putBoolean("pendingUnsubscribe", false)
                .commit()) return true;
            settings.edit()
                .putBoolean("enabled", false)
                .putBoolean("pendingUnsubscribe", true)
                .commit();
          }
        }
        // Reached after a disable during the request or a failed commit; enabled is false in both
        // cases, so the reentrant unsubscribe call proceeds, and if it fails pendingUnsubscribe
        // stays set for a later retry.
        unsubscribe(context);
        return false;
      } catch (Exception error) {
        return false;
      }
    }
  }

  static boolean refreshToken(Context context, String token) {
    if (!validToken(token)) return false;
    synchronized (LOCK) {
      try {
        SharedPreferences settings = prefs(context);
        if (!settings.getBoolean("enabled", false)) return false;
        // With nothing stored the "{}" default lacks the required booleans, so validSettings
        // returns false and nothing is sent.
        JSONArray games = new JSONArray(settings.getString("games", "[]"));
        JSONObject preferences = new JSONObject(settings.getString("preferences", "{}"));
        if (!validSettings(games, preferences)) return false;
        JSONObject payload = new JSONObject()
            .put("action", "subscribe")
            .put("deviceId", deviceId(settings))
            .put("deviceSecret", deviceSecret(settings))
            .put("fcmToken", token)
            .put("games", games)
            .put("preferences", preferences)
            .put("consent", true);
        boolean sent = send(payload);
        // needsRefresh becomes the inverse of success, while serverTokenExpired is cleared only on
        // success; apply writes asynchronously.
        SharedPreferences.Editor editor = settings.edit().putBoolean("needsRefresh", !sent);
        if (sent) editor.putBoolean("serverTokenExpired", false);
        editor.apply();
        return sent;
      } catch (Exception error) {
        return false;
      }
    }
  }

  /** sends new settings to the server and stores them locally if the registration is still current */
  static boolean updateSettings(
      Context context,
      String token,
      JSONArray games,
      JSONObject preferences
  ) {
    if (!validToken(token) || !validSettings(games, preferences)) return false;
    synchronized (LOCK) {
      try {
        SharedPreferences settings = prefs(context);
        if (!settings.getBoolean("enabled", false)) return false;
        long generation = settings.getLong("generation", 0);
        JSONObject payload = new JSONObject()
            .put("action", "subscribe")
            .put("deviceId", deviceId(settings))
            .put("deviceSecret", deviceSecret(settings))
            .put("fcmToken", token)
            .put("games", games)
            .put("preferences", preferences)
            .put("consent", true);
        // A failed send leaves the stored settings unchanged and flags a refresh.
        if (!send(payload)) {
          settings.edit().putBoolean("needsRefresh", true).apply();
          return false;
        }
        synchronized (STATE_LOCK) {
          // If a disable happened during the request the server already has the new settings, but
          // they are not stored locally and false is returned.
          if (!settings.getBoolean("enabled", false) ||
              settings.getLong("generation", 0) != generation) return false;
          return settings.edit()
              .putString("games", games.toString())
              .putString("preferences", preferences.toString())
              .putBoolean("needsRefresh", false)
              .putBoolean("serverTokenExpired", false)
              .commit();
        }
      } catch (Exception error) {
        return false;
      }
    }
  }

  /** disables delivery locally and marks the server unsubscribe as pending */
  static void disableLocally(Context context) {
    // Incrementing generation, for example from 3 to 4, makes an enable or updateSettings still
    // waiting on its request discard its result.
    synchronized (STATE_LOCK) {
      SharedPreferences settings = prefs(context);
      settings.edit()
          .putBoolean("enabled", false)
          .putBoolean("pendingUnsubscribe", true)
          .putLong("generation", settings.getLong("generation", 0) + 1)
          .commit();
    }
  }

  /**
   * Refuses while enabled, so callers must disableLocally first. With no device id nothing was
   * ever sent and the file is just cleared; otherwise the unsubscribe must succeed before
   * clearing, leaving pendingUnsubscribe set for a retry on failure.
   */
  static boolean unsubscribe(Context context) {
    synchronized (LOCK) {
      try {
        SharedPreferences settings = prefs(context);
        if (settings.getBoolean("enabled", false)) return false;
        String id = settings.getString("deviceId", null);
        if (id == null) {
          settings.edit().clear().commit();
          return true;
        }
        JSONObject payload = new JSONObject()
            .put("action", "unsubscribe")
            .put("deviceId", id)
            .put("deviceSecret", deviceSecret(settings));
        boolean sent = send(payload);
        // Clearing drops the id, the encrypted secret, the settings and the generation, so the
        // next enable creates a new id and secret; the keystore key stays under its alias.
        if (sent) settings.edit().clear().commit();
        return sent;
      } catch (Exception error) {
        return false;
      }
    }
  }
}
