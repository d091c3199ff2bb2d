/*
 * Base for the app tests. open builds MainActivity through setup, and attach takes its WebView
 * from the content root. The Scripts shadow records each evaluated script with its callback.
 * answer then plays the page by replying to the newest waiting script that contains a marker, and
 * export drives the export exchange through navigate and answer. idle runs the main looper once,
 * while await keeps running it until a condition holds, for work that finishes on background
 * threads. Call open or openPage before any helper that reads activity or web.
 */
package app.jalrivik.beta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Hosts the app under Robolectric and plays the web page's part through its script callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.Scripts.class, AppTest.Chooser.class})
public abstract class AppTest {
  static final String PAGE = "https://planner.example/user";
  static final String START = PAGE + "#calendar";
  // 112 ASCII bytes, which exportBackup splits at byte 40 into the two chunks that the export
  // metadata's count of 2 promises.
  static final byte[] BACKUP = ("{\"app\":\"playday\",\"version\":1,\"environment\":\"beta\","
      + "\"sourceOrigin\":\"https://planner.example\",\"events\":[\"e1\",\"e2\"]}")
      .getBytes(StandardCharsets.UTF_8);
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;

  /** Keeps every script that a WebView evaluates, with its callback. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * Parallel lists: callbacks.get(i) belongs to scripts.get(i). answer sets a used callback to
     * null, so no script is answered twice.
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      callbacks.add(callback);
    }
  }

  /** Parses a file chooser's result as the platform's WebView does; Robolectric's has no parser. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // Returns null for a cancelled pick, a missing intent or a missing URI; otherwise it returns
      // a one-element array with the chosen URI.
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
          ? null : new Uri[] {data.getData()};
    }
  }

  @Before
  public void registerKeyStore() {
    // The platform registers the device's key store; here the host does.
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  void open(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    attach();
  }

  void attach() {
    activity = controller.get();
    // The WebView sits at index 0 of MainActivity's root; LoadingTest reads the loading cover at
    // index 1.
    web = (WebView) root().getChildAt(0);
  }

  ViewGroup root() {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Opens MainActivity on the trusted page, loaded. */
  void openPage() {
    open(null);
    load(PAGE);
  }

  void load(String url) {
    // Set before loadUrl, so the shadow runs the client's page callbacks for this load, as a
    // finished load would; idle then runs whatever they posted.
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    web.loadUrl(url);
    idle();
  }

  String loaded() {
    return shadowOf(web).getLastLoadedUrl();
  }

  List<String> scripts() {
    return ((Scripts) Shadow.extract(web)).scripts;
  }

  String lastScript() {
    return scripts().get(scripts().size() - 1);
  }

  /** Waits for an unanswered script that contains marker and answers it as the page would. */
  String answer(String marker, String result) {
    Scripts shadow = Shadow.extract(web);
    String[] answered = new String[1];
    await(() -> {
      // Searches newest first, so when several waiting scripts contain the marker, the latest one
      // is answered.
      for (int i = shadow.scripts.size() - 1; i >= 0; i--) {
        if (shadow.scripts.get(i).contains(marker) && shadow.callbacks.get(i) != null) {
          answered[0] = shadow.scripts.get(i);
          // set returns the old callback and leaves null in its slot. The result is passed in JSON
          // form, so strings arrive quoted and a missing value arrives as "null".
          shadow.callbacks.set(i, null).onReceiveValue(result);
          return true;
        }
      }
      return false;
    });
    idle();
    return answered[0];
  }

  boolean navigate(String url, boolean mainFrame, boolean gesture) {
    // Returns what the client decides, with true meaning the app handled the URL itself rather
    // than letting the WebView load it.
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(
        web, request(url, mainFrame, gesture));
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static String base64(byte[] bytes, int from, int to) {
    // NO_WRAP keeps each chunk on one line, because java.util.Base64's basic decoder, used by
    // NativeExportChunks, refuses line breaks.
    return Base64.encodeToString(Arrays.copyOfRange(bytes, from, to), Base64.NO_WRAP);
  }

  /** Plays the page's part of an export: its metadata, then each chunk (null for a missing one). */
  void export(String sha256, String... chunks) throws Exception {
    navigate("subcal-internal://export", true, true);
    // The metadata always claims two chunks, whatever chunks are passed. Each marker is a piece of
    // a script MainActivity evaluates, and a null chunk is answered with JSON null.
    answer("return x?{", new JSONObject().put("id", "backup-1").put("size", BACKUP.length)
        .put("count", 2).put("sha256", sha256).toString());
    for (int i = 0; i < chunks.length; i++) {
      answer("x.chunks[" + i + "]", chunks[i] == null ? "null" : JSONObject.quote(chunks[i]));
    }
  }

  void exportBackup() throws Exception {
    export(NativeExportChunks.sha256(BACKUP), base64(BACKUP, 0, 40), base64(BACKUP, 40, BACKUP.length));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done holds, for work that goes through a background thread. */
  static void await(BooleanSupplier done) {
    // Fifteen seconds of wall time; the check runs before each round, so a condition that already
    // holds returns at once.
    long end = System.currentTimeMillis() + 15_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle();
      try {
        // The 5 ms pause gives background threads time to post their results to the looper.
        Thread.sleep(5);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
    }
  }

  static void permit(boolean granted) {
    if (granted) shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    else shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  static ShadowNotificationManager notices() {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
