/*
 * Hosts a web app in a full-screen WebView that may navigate only to a short list of https hosts
 * and hands every other link to external apps. The page asks for native work through main-frame
 * navigations to a subcal-internal scheme, which the client turns into sharing, a JSON backup
 * export through a save picker, a JSON import, or notification actions. Export pulls the backup
 * out of the page chunk by chunk with chained evaluateJavascript calls, and import pushes
 * generated scripts back the same way. Fields hold the pending export bytes, the picker and
 * transfer flags, the file chooser callback and the single popup WebView; onActivityResult and
 * onDestroy clear them, and the export flags survive recreation through the saved-state bundle.
 * Push hooks run by reflection, and only when their controller class is present.
 */
package app.jalrivik.beta;

import static android.os.Build.VERSION.SDK_INT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
  /**
   * Compared case-insensitively in internal() and quoted into the origin checks of the back-button
   * and notification scripts.
   */
  private static final String HOST = "planner.example";
  /**
   * Loaded only when neither the launching intent nor the saved state yields a link that passes
   * validatedAppLink.
   */
  private static final String START =
      "https://planner.example/user#calendar";
  /**
   * The three request codes keep the chooser, save-picker and import-picker results apart in
   * onActivityResult.
   */
  private static final int FILE_REQUEST = 701;
  private static final int EXPORT_REQUEST = 702;
  private static final int IMPORT_REQUEST = 703;
  private static final String LAST_BETA_URL = "last_trusted_beta_url";
  /**
   * True in the saved bundle when any export step was running; EXPORT_PICKER_STATE narrows this to
   * the save picker being open.
   */
  private static final String EXPORT_STATE = "beta_export_in_progress";
  private static final String EXPORT_PICKER_STATE =
      "beta_export_picker_in_progress";
  private static final String INSETS_TAG = "SubCalInsets";
  /**
   * Prefixed to every export script, so the script returns null or does nothing unless the page is
   * on the app origin at /user and carries the version 1 __subcalNative object that onPageFinished
   * defines.
   */
  private static final String EXPORT_GUARD =
      "location.origin==='https://planner.example'&&"
          + "location.pathname==='/user'&&window.__subcalNative&&"
          + "window.__subcalNative.version===1";
  /**
   * Shared by the root, the main WebView and the popup surface; configureSystemInsets clears the
   * light-bar flags so system icons stay readable on it.
   */
  private static final int APP_BACKGROUND = Color.rgb(16, 16, 16);
  private FrameLayout root;
  private WebView web, popupWeb;
  private LinearLayout popupSurface;
  /**
   * At most one chooser callback is held; each one is completed once, with the picked URIs, with
   * null when a new chooser replaces it, or with null in onDestroy.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Holds the checked backup between the end of the chunk transfer and the save-picker result;
   * while it is non-null, exportFromApp refuses to start another export.
   */
  private byte[] pendingExport;
  // Track an open save picker and an export interrupted by recreation.
  private boolean exportPickerPending, interruptedExport;
  /**
   * Set by exportFromApp and cleared by clearExportTransfer or onDestroy; every asynchronous chunk
   * callback checks it, so clearing it stops the chain at its next step.
   */
  private boolean exportTransferActive;
  private BrandedLoadingView loading;
  /**
   * Its start, canFinish, networkError and serverError answers decide which page events hide the
   * loading overlay or show the retry screen.
   */
  private final MainFrameLoad mainFrameLoad = new MainFrameLoad();
  private final SafeInsets insetGuard = new SafeInsets();
  /**
   * Incremented by each onNewIntent so that a late script result from an older notification intent
   * is ignored.
   */
  private long navigationRequest = 0;
  private Dialog exitPrompt;
  /**
   * Set while the page is asked to handle back; further back presses are dropped until its answer
   * arrives.
   */
  private boolean backPending = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onNewIntent makes the same call for intents that arrive later.
    NativePushDisplay.markOpened(this, getIntent());
    // Resizing keeps the page above the keyboard; on API 35 and later the IME inset is also folded
    // into the root padding by applySafeInsets.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root = new FrameLayout(this);
    root.setBackgroundColor(APP_BACKGROUND);
    web = new WebView(this);
    web.setBackgroundColor(APP_BACKGROUND);
    // Attached before the first loadUrl, so the bridge is in place when the first page runs.
    NativePushInboxBridge.attach(web);
    configureWebView(web, true);
    web.setWebViewClient(new InternalClient());
    web.setWebChromeClient(new Chrome());
    // Downloads are never fetched in the app; openExternal drops any URL whose scheme is not
    // https, mailto or tel.
    web.setDownloadListener((url, ua, disposition, mime, length) ->
        openExternal(Uri.parse(url)));
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Added after the WebView so it covers the page until onPageFinished hides it.
    loading = new BrandedLoadingView(this);
    root.addView(loading, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    configureSystemInsets();
    // Same API 35 gate as configureSystemInsets, because only there is a listener installed that
    // needs this pass.
    if (SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      try {
        // Request an initial insets pass; failure falls back to platform handling.
        root.requestApplyInsets();
      } catch (RuntimeException | LinkageError error) {
        Log.w(INSETS_TAG, "Unable to request initial insets", error);
        // Disabling the guard and removing the listener leaves the platform's own insets handling
        // in effect.
        insetGuard.disable();
        try {
          root.setOnApplyWindowInsetsListener(null);
        } catch (RuntimeException | LinkageError ignored) {}
      }
    }
    // Example: recreation while chunks were still being read saves EXPORT_STATE true and
    // EXPORT_PICKER_STATE false, so the bytes are gone and the user is told at once; with the
    // picker open both are true, and onActivityResult explains the empty result instead.
    if (savedInstanceState != null
        && savedInstanceState.getBoolean(EXPORT_STATE)) {
      interruptedExport = savedInstanceState.getBoolean(EXPORT_PICKER_STATE);
      if (!interruptedExport) {
        Toast.makeText(this, "내보내기 중 앱이 다시 시작되었어요. 다시 시도해 주세요.",
            Toast.LENGTH_LONG).show();
      }
    }
    // The launch link wins over the saved page; the saved string is checked again through
    // validatedAppLink before use, and START is the last choice.
    Uri fresh = validatedAppLink(getIntent());
    String saved = savedInstanceState == null
        ? null
        : savedInstanceState.getString(LAST_BETA_URL);
    Uri restored = saved == null
        ? null
        : validatedAppLink(new Intent(Intent.ACTION_VIEW, Uri.parse(saved)));
    web.loadUrl(fresh != null
        ? fresh.toString()
        : restored != null ? restored.toString() : START);
  }

  private void configureSystemInsets() {
    // Below API 35 the window keeps fitting system windows and no padding is applied.
    if (SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    try {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setNavigationBarContrastEnforced(false);
      android.view.WindowInsetsController controller =
          getWindow().getInsetsController();
      // Clear the light-bar appearance so system icons stay light on the
      // dark app background.
      if (controller != null) {
        controller.setSystemBarsAppearance(
            0, android.view.WindowInsetsController
                .APPEARANCE_LIGHT_STATUS_BARS
                | android.view.WindowInsetsController
                    .APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
      // Pad the root with the combined safe insets and consume them.
      root.setOnApplyWindowInsetsListener((view, platformInsets) -> {
        // WindowInsets.CONSUMED stands in for null insets so the listener never returns null.
        WindowInsets fallback = platformInsets == null
            ? WindowInsets.CONSUMED : platformInsets;
        // applySafeInsets runs under the guard; on a failure the handler removes padding and
        // detaches the listener, so later passes fall back to platform handling.
        return insetGuard.run(
            () -> applySafeInsets(view, platformInsets),
            failure -> {
              Log.w(INSETS_TAG, "Insets handling failed; using platform fallback",
                  failure);
              try {
                view.setPadding(0, 0, 0, 0);
              } catch (RuntimeException | LinkageError ignored) {}
              try {
                view.setOnApplyWindowInsetsListener(null);
              } catch (RuntimeException | LinkageError ignored) {}
              return fallback;
            }, fallback);
      });
    } catch (RuntimeException | LinkageError error) {
      insetGuard.disable();
      Log.w(INSETS_TAG, "Insets setup failed; using platform fallback", error);
      try {
        root.setOnApplyWindowInsetsListener(null);
      } catch (RuntimeException | LinkageError ignored) {}
      try {
        // Never leave the Activity half-opted-out of platform insets.
        getWindow().setDecorFitsSystemWindows(true);
      } catch (RuntimeException | LinkageError ignored) {}
    }
  }

  /**
   * Reads the system-bar, display-cutout and IME insets, lets SystemInsetsPolicy.combine merge
   * them side by side into one left, top, right, bottom array, and applies that as root padding.
   * Null insets throw, which sends the caller's guard down its failure path.
   */
  private static WindowInsets applySafeInsets(
      View view, WindowInsets insets) {
    if (insets == null) throw new IllegalStateException(
        "window insets were null");
    int bars = WindowInsets.Type.systemBars();
    int cutout = WindowInsets.Type.displayCutout();
    int keyboard = WindowInsets.Type.ime();
    Insets systemBars = insets.getInsets(bars);
    Insets displayCutout = insets.getInsets(cutout);
    Insets ime = insets.getInsets(keyboard);
    int[] safe = SystemInsetsPolicy.combine(
        new int[] {
            systemBars.left, systemBars.top, systemBars.right, systemBars.bottom
        },
        new int[] {
            displayCutout.left, displayCutout.top, displayCutout.right,
            displayCutout.bottom
        },
        new int[] {
            ime.left, ime.top, ime.right, ime.bottom
        });
    view.setPadding(safe[0], safe[1], safe[2], safe[3]);
    // Consume the insets that were applied as padding.
    return new WindowInsets.Builder(insets)
        .setInsets(bars | cutout | keyboard, Insets.NONE).build();
  }

  /**
   * Used for both the main WebView and the popup; only the main one passes allowPopups, so a popup
   * cannot open further windows. File and content access stay off and mixed content is blocked.
   */
  private void configureWebView(WebView target, boolean allowPopups) {
    WebSettings set = target.getSettings();
    set.setJavaScriptEnabled(true); set.setDomStorageEnabled(true);
    set.setAllowFileAccess(false); set.setAllowContentAccess(false);
    set.setAllowFileAccessFromFileURLs(false);
    set.setAllowUniversalAccessFromFileURLs(false);
    set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    set.setSupportMultipleWindows(allowPopups);
    // Scripts cannot open windows without a gesture, and onCreateWindow also rejects any request
    // without one.
    set.setJavaScriptCanOpenWindowsAutomatically(false);
    set.setSupportZoom(true); set.setBuiltInZoomControls(true);
    set.setDisplayZoomControls(false);
    // Each call is gated by the API level that introduced it: safe browsing needs 26, setForceDark
    // needs 29 and setAlgorithmicDarkeningAllowed needs 33.
    if (SDK_INT >= Build.VERSION_CODES.O) set.setSafeBrowsingEnabled(true);
    if (SDK_INT >= Build.VERSION_CODES.Q) set.setForceDark(WebSettings.FORCE_DARK_OFF);
    if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) set.setAlgorithmicDarkeningAllowed(false);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(target, true);
  }

  private static boolean internal(Uri uri) {
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
        || uri.getUserInfo() != null
        || uri.getPort() != -1 && uri.getPort() != 443) return false;
    String host = uri.getHost();
    return HOST.equalsIgnoreCase(host) || "chatgpt.com".equalsIgnoreCase(host)
        || "auth.openai.com".equalsIgnoreCase(host)
        || "auth0.openai.com".equalsIgnoreCase(host);
  }

  /**
   * Only ACTION_VIEW intents count; the data URI goes through BetaAppLink.normalize with the
   * "subcal-user" argument, and a null result means the link is refused. Launch links, new
   * intents, saved pages, share targets and isTrustedAppPage all go through here.
   */
  private static Uri validatedAppLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    Uri uri = intent.getData();
    String link = uri == null ? null
        : BetaAppLink.normalize(uri.toString(), "subcal-user");
    return link == null ? null : Uri.parse(link);
  }

  /**
   * The BROWSABLE category limits handlers to those that accept browser links; when no app can
   * open the link, nothing happens.
   */
  private void openExternal(Uri uri) {
    if (uri == null) return;
    String scheme = uri.getScheme();
    if (!"https".equalsIgnoreCase(scheme)
        && !"mailto".equalsIgnoreCase(scheme)
        && !"tel".equalsIgnoreCase(scheme)) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(
          Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException ignored) {}
  }

  /**
   * Turns the overlay into a one-shot retry button: the listener clears itself before reloading,
   * so a second tap cannot trigger another reload, and onPageStarted clears it as well.
   */
  private void showLoadRetry(String message) {
    if (loading == null) return;
    loading.showError(message);
    loading.setOnClickListener(view -> {
      loading.setOnClickListener(null);
      loading.showLoading();
      web.reload();
    });
    loading.setVisibility(View.VISIBLE);
  }

  /**
   * Gates every script injection and bridge call; a null URL, as before the first load, is
   * rejected, and the scheme must be https as well as passing validatedAppLink.
   */
  private static boolean isTrustedAppPage(String url) {
    if (url == null) return false;
    Uri value = Uri.parse(url);
    return "https".equalsIgnoreCase(value.getScheme())
        && validatedAppLink(new Intent(Intent.ACTION_VIEW, value)) != null;
  }

  /**
   * Looked up by name on each call, so it returns null whenever that class is not part of the
   * build.
   */
  private static Class<?> optionalFirebaseClass() {
    try {
      return Class.forName("app.jalrivik.beta.BetaNativePushController");
    } catch (ClassNotFoundException absent) {
      return null;
    }
  }

  /**
   * Calls a static method found by exact name and parameter types, with a null receiver. Any
   * ReflectiveOperationException is swallowed, including InvocationTargetException, so a failure
   * inside the controller is silent as well.
   */
  private static void optionalFirebase(
      String methodName, Class<?>[] parameterTypes, Object... args) {
    Class<?> controller = optionalFirebaseClass();
    if (controller == null) return;
    try {
      controller.getMethod(methodName, parameterTypes).invoke(null, args);
    } catch (ReflectiveOperationException ignored) {}
  }

  /**
   * Reads url, title and text from the query. The share is dropped without notice unless url
   * passes validatedAppLink and is at most 2048 characters, the title at most 200 and the text at
   * most 500. Example: text "hi" with a valid url sends "hi", a newline and the normalized link;
   * it is the normalized form, not the raw parameter, that is shared.
   */
  private void shareFromApp(Uri requestUri) {
    String target = requestUri.getQueryParameter("url");
    String title = requestUri.getQueryParameter("title");
    String text = requestUri.getQueryParameter("text");
    Uri safeTarget = target == null ? null
        : validatedAppLink(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
    if (target == null || target.length() > 2048 || safeTarget == null
        || title != null && title.length() > 200
        || text != null && text.length() > 500) return;
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, (text == null || text.isEmpty()
        ? "" : text + "\n") + safeTarget);
    if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
    try {
      startActivity(Intent.createChooser(send, "공유하기"));
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, "공유할 앱을 찾지 못했어요.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Step one of an export: asks the page for the pending backup's id, size, sha256 and chunk
   * count. A JavaScript null comes back as the string "null", which JSONObject rejects, so that
   * case ends in failExport.
   */
  private void exportFromApp() {
    if (pendingExport != null || exportTransferActive) return;
    exportTransferActive = true;
    web.evaluateJavascript("(()=>{if(!( "
            + EXPORT_GUARD + "))return null;const x=window.__subcalPendingExport;"
            + "return x?{id:x.id,size:x.size,sha256:x.sha256,"
            + "count:x.chunks.length}:null})()",
        result -> {
          // The page may have navigated or the export may have been cancelled while the script
          // ran, so both are checked again inside the callback.
          if (!exportTransferActive || !isTrustedAppPage(web.getUrl())) {
            failExport(null);
            return;
          }
          try {
            JSONObject metadata = new JSONObject(result);
            readExportChunk(new NativeExportChunks(metadata.getString("id"),
                metadata.getInt("size"), metadata.getInt("count"),
                metadata.getString("sha256")), 0);
          } catch (Exception invalid) { failExport(null); }
        });
  }

  /**
   * Fetches chunk index with its own script and, from that script's callback, asks for index + 1,
   * so chunks arrive strictly in order and one at a time on the UI thread. Each script also checks
   * that the page's pending export still has this id and chunk count, so a replaced backup returns
   * null and fails the transfer.
   */
  private void readExportChunk(NativeExportChunks transfer, int index) {
    if (!exportTransferActive || !isTrustedAppPage(web.getUrl())) {
      failExport(transfer.id);
      return;
    }
    // Once every chunk has been appended, finish() assembles the backup; any exception from it, or
    // from the JSON checks below, counts as a failed export.
    if (index == transfer.count()) {
      try {
        byte[] backup = transfer.finish();
        JSONObject envelope = new JSONObject(
            new String(backup, StandardCharsets.UTF_8));
        // optString returns "" and optInt returns 0 for missing fields, so a backup lacking any of
        // the four fields is rejected.
        if (!"playday".equals(envelope.optString("app"))
            || envelope.optInt("version") != 1
            || !"beta".equals(envelope.optString("environment"))
            || !"https://planner.example".equals(envelope.optString("sourceOrigin"))) {
          throw new IllegalArgumentException("invalid backup");
        }
        // The bytes are kept natively before the page copy is deleted; clearExportTransfer also
        // clears exportTransferActive, so from here on the export is tracked only by pendingExport
        // and exportPickerPending.
        pendingExport = backup;
        clearExportTransfer(transfer.id);
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "subcal-beta-backup.json");
        exportPickerPending = true;
        // RuntimeException also covers ActivityNotFoundException; resetting both fields lets a new
        // export start.
        try { startActivityForResult(save, EXPORT_REQUEST); }
        catch (RuntimeException unavailable) {
          exportPickerPending = false; pendingExport = null;
          Toast.makeText(this, "파일 저장 화면을 열지 못했어요.",
              Toast.LENGTH_SHORT).show();
        }
      } catch (Exception invalid) {
        failExport(transfer.id);
      }
      return;
    }
    web.evaluateJavascript("(()=>{if(!( " + EXPORT_GUARD
        + "))return null;const x=window.__subcalPendingExport;"
        + "return x&&x.id==='" + transfer.id + "'&&x.chunks.length==="
        + transfer.count() + "?x.chunks[" + index + "]:null})()", result -> {
          // A chunk must arrive as a JSON-encoded string of at most 32772 characters; a null
          // result arrives as "null", which JSONTokener turns into JSONObject.NULL rather than a
          // String and so fails.
          if (!exportTransferActive || !isTrustedAppPage(web.getUrl())
              || result == null || result.length() > 32772) {
            failExport(transfer.id);
            return;
          }
          try {
            Object decoded = new JSONTokener(result).nextValue();
            if (!(decoded instanceof String)) {
              throw new IllegalArgumentException("missing chunk");
            }
            transfer.append(index, (String) decoded);
            readExportChunk(transfer, index + 1);
          } catch (Exception invalid) { failExport(transfer.id); }
        });
  }

  /**
   * The flag is cleared before the page check, so pending callbacks stop even when the page has
   * already navigated away. A null id comes from the metadata step and deletes whatever export is
   * pending; the page's __subcalExportPreparing flag is reset together with it.
   */
  private void clearExportTransfer(String id) {
    exportTransferActive = false;
    if (web == null || !isTrustedAppPage(web.getUrl())) return;
    // A late completion from a previous backup must not delete a newer one.
    String same = id == null ? "true" : "x&&x.id==='" + id + "'";
    web.evaluateJavascript("(()=>{if(!( " + EXPORT_GUARD + "))return;"
        + "const x=window.__subcalPendingExport;if(" + same + "){"
        + "delete window.__subcalPendingExport;window.__subcalExportPreparing=false}})()",
        null);
  }

  private void failExport(String id) {
    // The flag check makes repeated calls from late callbacks do nothing, so each attempt shows at
    // most one failure toast.
    if (!exportTransferActive) return;
    clearExportTransfer(id);
    Toast.makeText(this, "기록을 준비하지 못했어요. 다시 내보내 주세요.",
        Toast.LENGTH_LONG).show();
  }

  /**
   * The picked document comes back through onActivityResult under IMPORT_REQUEST.
   */
  private void importIntoApp() {
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
    try { startActivityForResult(pick, IMPORT_REQUEST); }
    catch (ActivityNotFoundException unavailable) {
      Toast.makeText(this, "파일 선택 화면을 열지 못했어요.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Reads the document on a background thread and stops once more than 2 MiB (2,097,152 bytes) has
   * been read. Example: 256 full 8192-byte reads reach exactly the limit and pass; a 257th brings
   * the total to 2,105,344 and the read fails with a toast. The id given to NativeImportChunks is
   * a random UUID with its hyphens removed.
   */
  private void readSelectedImport(Uri uri) {
    new Thread(() -> {
      try (InputStream input = getContentResolver().openInputStream(uri);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input == null) {
          throw new IOException("No input stream");
        }
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int n; (n = input.read(buffer)) != -1;) {
          total += n;
          if (total > 2 * 1024 * 1024) throw new IOException("File too large");
          output.write(buffer, 0, n);
        }
        List<String> scripts = NativeImportChunks.scripts(output.toByteArray(),
            UUID.randomUUID().toString().replace("-", ""));
        runOnUiThread(() -> {
          // Back on the UI thread, the activity may have finished or the page changed while the
          // file was read, so delivery starts only if neither happened.
          if (!isFinishing() && !isDestroyed() && isTrustedAppPage(web.getUrl())) {
            deliverImportChunk(scripts, 0);
          }
        });
      } catch (Exception failed) {
        runOnUiThread(() -> {
          if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "파일을 읽지 못했어요. 2MB 이하의 JSON 파일을 선택해 주세요.",
                Toast.LENGTH_LONG).show();
          }
        });
      }
    }).start();
  }

  /**
   * Runs the scripts in order, each from the previous one's callback, and ignores their results.
   * It stops without notice once the page fails isTrustedAppPage, the activity ends, or the last
   * script has run.
   */
  private void deliverImportChunk(List<String> scripts, int index) {
    if (isFinishing() || isDestroyed() || web == null
        || !isTrustedAppPage(web.getUrl()) || index >= scripts.size()) return;
    web.evaluateJavascript(scripts.get(index),
        result -> deliverImportChunk(scripts, index + 1));
  }

  /**
   * The field is cleared first so re-entrant calls from onCloseWindow or the posted close return
   * early; the view leaves the layout before it is destroyed.
   */
  private void closePopup() {
    if (popupWeb == null) return;
    WebView extra = popupWeb;
    popupWeb = null;
    extra.stopLoading();
    popupSurface.removeView(extra);
    root.removeView(popupSurface);
    popupSurface = null;
    extra.destroy();
  }

  @SuppressWarnings("deprecation")
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled chooser makes parseResult return null, which the page receives as "no files".
    if (request == FILE_REQUEST && fileCallback != null) {
      Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result, data);
      // A multiple pick comes back as clip data, often without a single data URI.
      ClipData clip = result == RESULT_OK && data != null ? data.getClipData() : null;
      if (clip != null) {
        picked = new Uri[clip.getItemCount()];
        for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
      }
      fileCallback.onReceiveValue(picked);
      // Cleared after delivery so that replacing or destroying the chooser does not complete the
      // same callback again.
      fileCallback = null;
    }
    // The bytes are taken and the fields cleared before any check, so every exit below leaves no
    // export pending.
    if (request == EXPORT_REQUEST) {
      byte[] backup = pendingExport;
      // Any picker result, including cancellation, ends this attempt.
      pendingExport = null;
      exportPickerPending = false;
      Uri destination = data == null ? null : data.getData();
      // Only possible after recreation: the picker created the document, but the bytes died with
      // the old instance, so the file may be empty.
      if (result == RESULT_OK && backup == null && interruptedExport) {
        // After a restart the picker succeeded but no bytes are left to write.
        interruptedExport = false;
        Toast.makeText(this, "앱이 다시 시작되어 저장할 기록이 사라졌어요. 파일이 비어 있을 수 있으니 다시 내보내 주세요.",
            Toast.LENGTH_LONG).show();
        return;
      }
      interruptedExport = false;
      // Only content URIs are written; the "wt" mode truncates an existing document so old
      // trailing bytes do not survive an overwrite.
      if (result != RESULT_OK || backup == null || destination == null
          || !"content".equalsIgnoreCase(destination.getScheme())) return;
      try (OutputStream output = getContentResolver()
          .openOutputStream(destination, "wt")) {
        if (output == null) throw new IOException("No output stream");
        output.write(backup);
        Toast.makeText(this, "서브캘 기록을 저장했어요.", Toast.LENGTH_SHORT).show();
      } catch (Exception writeFailed) {
        Toast.makeText(this, "파일을 저장하지 못했어요.", Toast.LENGTH_SHORT).show();
      }
    }
    // Import starts only on a successful pick of a content URI; cancellations and other schemes do
    // nothing.
    if (request == IMPORT_REQUEST && result == RESULT_OK && data != null
        && data.getData() != null
        && "content".equalsIgnoreCase(data.getData().getScheme())) {
      readSelectedImport(data.getData());
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // The result goes both to the local notification test and, if present, to the push controller,
    // each receiving every request code.
    LocalNotificationTest.handlePermissionResult(
        this, requestCode, permissions, results);
    optionalFirebase("permissionResult",
        new Class<?>[] { Activity.class, int.class, String[].class,
            int[].class }, this, requestCode, permissions, results);
  }

  @Override protected void onNewIntent(Intent intent) {
    // setIntent makes getIntent return this latest intent.
    super.onNewIntent(intent); setIntent(intent);
    NativePushDisplay.markOpened(this, intent);
    Uri notificationTarget = validatedAppLink(intent);
    if (notificationTarget == null) return;
    String target = notificationTarget.toString();
    // Example: two notifications opened quickly get requests 1 and 2; when the script result for
    // the first arrives, navigationRequest is already 2, so only the second may fall back to
    // loadUrl.
    long request = ++navigationRequest;
    // With no page loaded yet, or a page that fails isTrustedAppPage, the target is loaded
    // directly instead of being handed to the page.
    if (!isTrustedAppPage(web.getUrl())) {
      web.loadUrl(target); return;
    }
    NativePushInboxBridge.sync(web);
    // JSONObject.quote turns the origin and the target into quoted JavaScript string literals.
    String script = "(()=>{if(location.origin!==" + JSONObject.quote(
        "https://" + HOST) + "||location.pathname!=='/user')return false;"
        + "return typeof window.__subcalNavigateNotification==='function'"
        + "&&window.__subcalNavigateNotification("
        + JSONObject.quote(target) + ")===true})()";
    web.evaluateJavascript(script, result -> {
      if (request != navigationRequest || isFinishing() || isDestroyed()
          || "true".equals(result)) return;
      // The page did not handle the target in place; load it instead.
      web.loadUrl(target);
    });
  }

  /**
   * Example: with the save picker open, both flags are saved true; with only the chunk transfer
   * running, EXPORT_STATE is true and EXPORT_PICKER_STATE false. interruptedExport is saved too,
   * so a second recreation while the picker is still open keeps the explanation.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    // Only a validated app link is saved for restoration.
    Uri currentPage = web.getUrl() == null ? null
        : validatedAppLink(new Intent(Intent.ACTION_VIEW,
            Uri.parse(web.getUrl())));
    if (currentPage != null) {
      outState.putString(LAST_BETA_URL, currentPage.toString());
    }
    // Only the export flags are saved, never the export bytes.
    outState.putBoolean(EXPORT_STATE, exportTransferActive
        || exportPickerPending || interruptedExport);
    outState.putBoolean(EXPORT_PICKER_STATE,
        exportPickerPending || interruptedExport);
    super.onSaveInstanceState(outState);
  }

  @Override protected void onResume() {
    super.onResume();
    // The inbox bridge syncs only on a page that passes isTrustedAppPage, while the resume hook is
    // called on every resume.
    if (web != null && isTrustedAppPage(web.getUrl())) {
      NativePushInboxBridge.sync(web);
    }
    optionalFirebase("resume", new Class<?>[] { Activity.class, WebView.class },
        this, web);
  }
  @Override protected void onPause() {
    optionalFirebase("pause", new Class<?>[] { Activity.class }, this);
    super.onPause();
  }

  private void confirmExit() {
    if (isFinishing() || isDestroyed()) return;
    if (exitPrompt != null && exitPrompt.isShowing()) return;
    // At most one prompt shows at a time; confirming it calls finish.
    exitPrompt = ExitConfirmation.show(this, this::finish);
    // Any dismissal clears the prompt reference.
    exitPrompt.setOnDismissListener(dialog -> {
      // The identity check keeps an older dialog's dismissal from clearing a newer prompt.
      if (exitPrompt == dialog) exitPrompt = null;
    });
  }

  /**
   * Order: go back in the popup's history, then close the popup, ignore presses while the page is
   * still answering, show the exit prompt on pages that fail isTrustedAppPage, and otherwise ask
   * the page. Any answer other than "true" shows the exit prompt; the main WebView's own history
   * is never used.
   */
  @Override public void onBackPressed() {
    if (popupWeb != null) {
      if (popupWeb.canGoBack()) { popupWeb.goBack(); return; }
      closePopup(); return;
    }
    if (backPending) return;
    if (!isTrustedAppPage(web.getUrl())) {
      confirmExit(); return;
    }
    backPending = true;
    String script = "(()=>{if(location.origin!==" + JSONObject.quote(
        "https://" + HOST) + "||location.pathname!=='/user')return false;"
        + "return typeof window.__subcalHandleBack==='function'"
        + "&&window.__subcalHandleBack()===true})()";
    web.evaluateJavascript(script, handled -> {
      backPending = false;
      if (!"true".equals(handled)) confirmExit();
    });
  }

  @Override protected void onDestroy() {
    if (exitPrompt != null) {
      exitPrompt.dismiss();
      exitPrompt = null;
    }
    // With the flag cleared, failExport returns early, so late chunk callbacks neither resume work
    // nor show a toast.
    exportTransferActive = false;
    pendingExport = null;
    // A pending chooser is completed with null so the page is not left waiting on it.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    closePopup();
    if (web != null) {
      NativePushInboxBridge.detach(web);
      ((FrameLayout)web.getParent()).removeView(web); web.destroy();
    }
    super.onDestroy();
  }

  /**
   * Serves only the main WebView; the popup installs its own client in onCreateWindow.
   */
  private final class InternalClient extends WebViewClient {
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      if (view != web) return;
      mainFrameLoad.start(url);
      // The overlay is reset to its loading state only when it is already showing, as after an
      // error, and its retry listener is removed.
      if (loading != null && loading.getVisibility() == View.VISIBLE) {
        loading.setOnClickListener(null);
        loading.showLoading();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Main-frame subcal-internal requests are always consumed, whether or not they are acted on.
      // They are acted on only from the main WebView on a page that passes isTrustedAppPage, with
      // no user info and no port; share may carry a query, export and import may not, and the
      // notification actions need a user gesture and an exact path.
      if (request.isForMainFrame()
          && "subcal-internal".equalsIgnoreCase(uri.getScheme())) {
        if (view == web && isTrustedAppPage(view.getUrl())
            && uri.getUserInfo() == null && uri.getPort() == -1) {
          if ("share".equals(uri.getHost())) shareFromApp(uri);
          else if ("export".equals(uri.getHost()) && uri.getQuery() == null) exportFromApp();
          else if ("import".equals(uri.getHost()) && uri.getQuery() == null) importIntoApp();
          else if ("notification".equals(uri.getHost())
              && "/test".equals(uri.getPath()) && uri.getQuery() == null
              && uri.getFragment() == null && request.hasGesture()) {
            LocalNotificationTest.requestAndShow(MainActivity.this);
          } else if ("notification".equals(uri.getHost())
              && uri.getQuery() == null && uri.getFragment() == null
              && request.hasGesture()) {
            if ("/connect".equals(uri.getPath()))
              optionalFirebase("connect", new Class<?>[] { Activity.class,
                  WebView.class }, MainActivity.this, web);
            else if ("/disconnect".equals(uri.getPath()))
              optionalFirebase("disconnect", new Class<?>[] { Activity.class,
                  WebView.class }, MainActivity.this, web);
          }
        }
        return true;
      }
      // Allowed hosts load in place; every other URL is blocked, and only main-frame ones are
      // handed to openExternal, so blocked subframes load nothing.
      if (internal(uri)) return false;
      if (request.isForMainFrame()) openExternal(uri);
      return true;
    }

    @Override public void onPageFinished(WebView view, String url) {
      // mainFrameLoad.canFinish drops finish events that do not belong to the current main-frame
      // load.
      if (view != web || !mainFrameLoad.canFinish(url, view.getUrl())) return;
      if (isTrustedAppPage(url)) {
        // Defines a frozen, non-configurable __subcalNative object once, with version 1 and push
        // set to the controller's presence as a JavaScript true or false, then signals
        // subcal-native-ready; EXPORT_GUARD requires this object. The ready hook runs after the
        // script has finished.
        view.evaluateJavascript("(()=>{if(location.origin!=='https://planner.example'"
            + "||location.pathname!=='/user')return;"
            + "if(!window.__subcalNative)Object.defineProperty(window,"
            + "'__subcalNative',{value:Object.freeze({version:1,push:"
            + (optionalFirebaseClass() != null) + ",interestMode:true}),"
            + "configurable:false});"
            + "window.dispatchEvent(new Event('subcal-native-ready'))})()",
            result -> optionalFirebase("ready", new Class<?>[] {
                Activity.class, WebView.class }, MainActivity.this, view));
        // Errors while loading the push-settings module are swallowed by the trailing catch.
        view.evaluateJavascript("(async()=>{if(location.origin!=='https://planner.example'"
            + "||location.pathname!=='/user')return;"
            + "const {initNativePushSettings}=await import('/native-push-settings.mjs');"
            + "initNativePushSettings();})().catch(()=>{});", null);
        NativePushInboxBridge.sync(view);
      }
      // The overlay is hidden after any finished main-frame load, including pages that fail
      // isTrustedAppPage.
      if (loading != null) loading.setVisibility(View.GONE);
      // Persist the cookies set by the loaded page.
      CookieManager.getInstance().flush();
    }

    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      // mainFrameLoad decides whether the error belongs to the current main-frame load;
      // subresource failures do not bring up the retry screen.
      if (view == web && request != null && mainFrameLoad.networkError(
          request.isForMainFrame(), request.getUrl().toString())) {
        showLoadRetry("화면을 불러오지 못했어요.");
      }
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      if (view == web && request != null && response != null
          && mainFrameLoad.serverError(request.isForMainFrame(),
              request.getUrl().toString(), response.getStatusCode())) {
        showLoadRetry("서버에 문제가 생겼어요.");
      }
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override public boolean onShowFileChooser(WebView view,
        ValueCallback<Uri[]> callback, FileChooserParams params) {
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = callback;
      Intent choose = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE);
      String[] accepted = params.getAcceptTypes();
      String picked = "*/*";
      if (accepted != null) for (String value : accepted) {
        if (value != null && value.contains("application/json")) {
          picked = "application/json"; break;
        }
        if (value != null && value.matches("[A-Za-z0-9.+*-]+/[A-Za-z0-9.+*-]+")) {
          picked = value;
        }
      }
      choose.setType(picked);
      if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
        choose.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      // Returning false after clearing the callback tells the WebView that no chooser is shown.
      try { startActivityForResult(choose, FILE_REQUEST); return true; }
      catch (ActivityNotFoundException ignored) { fileCallback = null; return false; }
    }

    @Override public boolean onCreateWindow(WebView view, boolean dialog,
        boolean gesture, Message resultMessage) {
      // Only a window opened by a user gesture is accepted, and only one popup can exist at a
      // time.
      if (!gesture || popupWeb != null) return false;
      WebView extra = new WebView(MainActivity.this);
      configureWebView(extra, false);
      extra.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView popup,
            WebResourceRequest request) {
          if (internal(request.getUrl())) return false;
          if (request.isForMainFrame()) {
            openExternal(request.getUrl());
            // Close the popup once its navigation went to an external app.
            popup.post(() -> { if (popupWeb == popup) closePopup(); });
          }
          return true;
        }
      });
      extra.setWebChromeClient(new WebChromeClient() {
        @Override public void onCloseWindow(WebView closing) {
          if (closing == popupWeb) closePopup();
        }
      });
      popupWeb = extra;
      popupSurface = new LinearLayout(MainActivity.this);
      popupSurface.setOrientation(LinearLayout.VERTICAL);
      popupSurface.setBackgroundColor(APP_BACKGROUND);
      Button close = new Button(MainActivity.this);
      close.setText("창 닫기");
      close.setOnClickListener(button -> closePopup());
      popupSurface.addView(close, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // A height of 0 with weight 1 gives the popup all the height left below the close button.
      popupSurface.addView(extra, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      root.addView(popupSurface, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      ((WebView.WebViewTransport)resultMessage.obj).setWebView(extra);
      resultMessage.sendToTarget();
      return true;
    }
  }
}
