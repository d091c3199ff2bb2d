/*
 * Runs the native push flow end to end against a local push backend built from a PKCS#12 key
 * store: consent from the page, the notification permission request, reading the page's settings,
 * subscribing, periodic sync, token refresh, unsubscribing, and receiving and tapping notices.
 * Registration state is kept in the beta-native-push-registration shared preferences, where
 * deviceId is the key the backend's records are looked up by. One backend serves every test in the
 * class and is stopped after all of them, so a test that stops it must start it again before it
 * returns.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import pushbackend.PushBackend;

public class PushTest extends AppTest {
  /**
   * Settings in the accepted shape: a lower-case game id list and every preference flag with mode
   * simple. Replacing simple with loud makes the registration fail.
   */
  static final String SETTINGS = "{\"games\":[\"g1\"],\"preferences\":{\"pickupStart\":true,"
      + "\"storyStart\":true,\"ending\":false,\"maintenance\":true,\"changes\":true,"
      + "\"broadcast\":false,\"codes\":true,\"resets\":false,\"news\":true,\"quiet\":false,"
      + "\"mode\":\"simple\"}}";
  /**
   * Script expression whose result answer supplies; the settings JSON is passed through
   * JSONObject.quote so it arrives as one JSON string value.
   */
  static final String PREFERENCES = "__subcalNativePushPreferences";
  static PushBackend backend;

  @Before
  public void startBackend() throws Exception {
    // Started inside the test's environment, so both ends see the same security providers.
    if (backend == null) backend = PushBackend.start("stubs/push-backend.p12");
  }

  @AfterClass
  public static void stopBackend() {
    if (backend != null) backend.stop();
    // Cleared so that the next @Before starts a fresh backend instead of reusing a stopped one.
    backend = null;
  }

  static SharedPreferences registration() {
    // The deviceId entry is written only after a successful subscription, so tests use it to tell
    // whether one happened.
    return app().getSharedPreferences("beta-native-push-registration", 0);
  }

  /** A gesture to connect from the trusted page, and consent in its dialog. */
  void consent() {
    navigate("subcal-internal://notification/connect", true, true);
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** Connects with the permission asked for and granted, and waits for the backend's answer. */
  void connect() {
    // The permission starts denied so that consent triggers a request, then it is granted in the
    // shadow before the result arrives, so the later permission check agrees with the result.
    permit(false);
    openPage();
    consent();
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    permit(true);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // After the grant the controller reads the page settings; subscribing finishes asynchronously,
    // so the test waits for the completion dialog's title.
    answer(PREFERENCES, JSONObject.quote(SETTINGS));
    await(() -> dialog() != null && "서브캘 서버 알림 연결 완료".equals(shadowOf(dialog()).getTitle()));
  }

  @Test
  public void connectSubscribesOnTheBackendAndTellsThePage() {
    connect();
    // The backend returns a token for the stored deviceId only if the subscription reached it.
    assertNotNull(backend.token(registration().getString("deviceId", null)));
    // Another settings read makes the controller report status to the page, which is checked in
    // the last evaluated script.
    answer(PREFERENCES, JSONObject.quote(SETTINGS));
    assertTrue(lastScript().contains("'subcal-native-push-status'"));
    assertTrue(lastScript().contains("enabled:true,ready:true,pending:false"));
  }

  @Test
  public void enableSubscribesUnderTheUserSession() throws Exception {
    JSONObject settings = new JSONObject(SETTINGS);
    assertTrue(NativePushRegistration.enable(app(), "t".repeat(32),
        settings.getJSONArray("games"), settings.getJSONObject("preferences"), "session=s1"));
    assertEquals("session=s1", backend.session(registration().getString("deviceId", null)));
  }

  @Test
  public void refusedPermissionOrBadSettingsSubscribeNothing() {
    permit(false);
    openPage();
    consent();
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("알림 권한을 허용한 뒤 다시 연결해 주세요.", toast());
    permit(true);
    consent();
    // Settings with an unknown mode make the connection fail, leaving registration disabled and no
    // deviceId stored.
    answer(PREFERENCES, JSONObject.quote(SETTINGS.replace("simple", "loud")));
    await(() -> toast().startsWith("서브캘 서버 알림 연결에 실패했어요."));
    assertFalse(NativePushRegistration.enabled(app()));
    assertNull(registration().getString("deviceId", null));
  }

  @Test
  public void disconnectUnsubscribesOnTheBackend() {
    connect();
    String device = registration().getString("deviceId", null);
    navigate("subcal-internal://notification/disconnect", true, true);
    assertTrue(lastScript().contains("enabled:false,ready:false,pending:true"));
    await(() -> "서브캘 서버 알림을 껐어요.".equals(toast()));
    assertNull(backend.token(device));
  }

  @Test
  public void disconnectWithTheBackendDownRetriesLater() throws Exception {
    connect();
    // With the backend down, unsubscribing fails: the device still stops receiving, and a
    // pending-unsubscribe flag is kept for a later retry.
    backend.stop();
    try {
      navigate("subcal-internal://notification/disconnect", true, true);
      await(() -> "기기 수신은 중단됐어요. 서버 연결 해제는 다시 시도합니다.".equals(toast()));
      assertTrue(NativePushRegistration.pendingUnsubscribe(app()));
    } finally {
      // Restarted in finally so that later tests in the class have a backend even when an
      // assertion above fails.
      backend = PushBackend.start("stubs/push-backend.p12");
      // The failure backs the periodic sync off for a minute of real time; other tests need it now.
      Field retryAfter = BetaNativePushController.class.getDeclaredField("retryAfter");
      retryAfter.setAccessible(true);
      retryAfter.setLong(null, 0);
    }
  }

  @Test
  public void statusOnReadyAndResumeTickSyncAndNewTokenReachTheBackend() {
    connect();
    String device = registration().getString("deviceId", null);
    answer(PREFERENCES, JSONObject.quote(SETTINGS));
    // Reloading the page and answering its ready event makes the controller report status again.
    load(PAGE);
    answer("'subcal-native-ready'", "null");
    answer(PREFERENCES, JSONObject.quote(SETTINGS));
    assertTrue(lastScript().contains("enabled:true,ready:true"));
    // Pausing and resuming likewise trigger a settings read and a status report.
    controller.pause().resume();
    answer(PREFERENCES, JSONObject.quote(SETTINGS));
    assertTrue(lastScript().contains("enabled:true,ready:true"));

    // Advancing the main looper eleven seconds fires the periodic sync, and the changed games list
    // then reaches the stored registration.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    answer(PREFERENCES, JSONObject.quote(SETTINGS.replace("\"g1\"", "\"g1\",\"g2\"")));
    await(() -> registration().getString("games", "").equals("[\"g1\",\"g2\"]"));

    FirebaseMessaging.getInstance().deleteToken();
    String fresh = FirebaseMessaging.getInstance().getToken().getResult();
    // A refreshed Firebase token handed to the messaging service is sent to the backend under the
    // same deviceId.
    Robolectric.buildService(BetaFirebaseMessagingService.class).create().get().onNewToken(fresh);
    assertEquals(fresh, backend.token(device));
  }

  /**
   * Data-only message with the fields NativePushPayload.parse accepts; PushRulesTest builds its
   * payloads from it as well.
   */
  static RemoteMessage notice(String id, String url) {
    Map<String, String> data = new HashMap<>();
    data.put("id", id);
    data.put("type", "news");
    data.put("title", "새 소식 " + id);
    data.put("body", "본문");
    data.put("url", url);
    return new RemoteMessage(data);
  }

  @Test
  public void receivedNoticeIsKeptShownAndHandedToThePage() {
    permit(true);
    openPage();
    // Received notices are handled only while the registration is marked enabled.
    registration().edit().putBoolean("enabled", true).commit();
    BetaFirebaseMessagingService service =
        Robolectric.buildService(BetaFirebaseMessagingService.class).create().get();
    service.onMessageReceived(notice("n1", "/user?event=e1#calendar"));
    idle();
    Notification shown = notices().getAllNotifications().get(0);
    assertEquals("새 소식 n1", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("본문", shown.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(lastScript().contains("'subcal-native-inbox-delivery'"));
    assertTrue(lastScript().contains("\"id\":\"n1\""));
    // A repeated id is dropped, an absolute outside url is refused, and once the registration is
    // disabled nothing is kept, so exactly one notice is shown.
    service.onMessageReceived(notice("n1", "/user"));
    service.onMessageReceived(notice("n2", "https://news.example/user"));
    registration().edit().putBoolean("enabled", false).commit();
    service.onMessageReceived(notice("n3", "/user"));
    assertEquals(1, notices().size());
    assertFalse(NativePushInbox.exportJson(new NativePushStorage(app())).contains("n3"));
  }

  @Test
  public void tappingANoticeMarksItReadOnceAndOpensItsTarget() {
    permit(true);
    openPage();
    NativePushDisplay.receive(app(), notice("n1", "/user?event=e1").getData());
    // The notice's content intent carries the tap; it is delivered to the running activity through
    // newIntent.
    Intent tap = shadowOf(notices().getAllNotifications().get(0).contentIntent).getSavedIntent();
    controller.newIntent(tap);
    assertTrue(NativePushInbox.exportJson(new NativePushStorage(app())).contains("\"read\":true"));
    // The tap store is empty afterwards, so a handled tap leaves nothing behind.
    assertTrue(app().getSharedPreferences("beta-native-notification-taps", 0).getAll().isEmpty());
    // The page answers false to the navigation request, so the activity loads the notice's target
    // itself, with its query resolved against PAGE.
    answer("__subcalNavigateNotification", "false");
    assertEquals(PAGE + "?event=e1", loaded());
  }
}
