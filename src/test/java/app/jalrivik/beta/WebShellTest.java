/*
 * Tests how the main web shell treats anything that leaves the page: which links stay in the web
 * view and which go to another app, downloads, pop-up windows, the internal share route and file
 * picking. It also covers window insets, activity recreation and the two inset helpers. Most tests
 * call openPage first so that the base class's activity, web view and controller fields are set;
 * the insets test calls open(null) instead. Results are read from Robolectric shadows, mostly the
 * queue of started activities.
 */
package app.jalrivik.beta;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class WebShellTest extends AppTest {
  /**
   * Takes the next queued started activity and checks that it is a browsable VIEW intent for
   * exactly this link, so each call consumes one intent.
   */
  private void assertOpenedOutside(String link) {
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(link, outside.getDataString());
  }

  @Test
  public void appAndSignInHostsStayInsideOtherLinksGoToAnotherApp() {
    openPage();
    // These return false, so the web view loads them itself: the app page with a fragment, and the
    // sign-in hosts listed.
    for (String inside : new String[] {PAGE + "#news", "https://chatgpt.com/auth",
        "https://auth.openai.com/log-in", "https://auth0.openai.com/u/login"}) {
      assertFalse(inside, navigate(inside, true, true));
    }
    for (String outside : new String[] {"https://news.example/a", "mailto:help@planner.example",
        "tel:+8210"}) {
      // Other hosts and other schemes are consumed and handed to another app through a VIEW
      // intent.
      assertTrue(navigate(outside, true, true));
      assertOpenedOutside(outside);
    }
    // With both flags false the frame load is consumed, and a javascript: link is consumed as
    // well; the null check shows that neither one started an activity.
    assertTrue(navigate("https://ads.example/frame", false, false));
    assertTrue(navigate("javascript:alert(1)", true, true));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Downloads are not fetched in the app; the listener opens the file URL outside, in the same
    // way as a link.
    shadowOf(web).getDownloadListener().onDownloadStart(
        "https://files.example/a.pdf", "agent", "attachment", "application/pdf", 10);
    assertOpenedOutside("https://files.example/a.pdf");
  }

  private static Message transport(WebView web) {
    // onCreateWindow receives a message in this form, and the shell places its pop-up web view in
    // the message's transport.
    return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
  }

  @Test
  public void popUpOpensOnlyFromAGestureAndBackClosesIt() {
    openPage();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // With the gesture argument false, no window is created.
    assertFalse(chrome.onCreateWindow(web, false, false, transport(web)));
    Message message = transport(web);
    assertTrue(chrome.onCreateWindow(web, false, true, message));
    // A second gestured request is refused while a pop-up is open, so at most one pop-up exists at
    // a time.
    assertFalse(chrome.onCreateWindow(web, false, true, transport(web)));
    // The pop-up surface is added as the root's third child with a close button first; once it
    // closes, the root is back to two children.
    ViewGroup surface = (ViewGroup) root().getChildAt(2);
    assertEquals("창 닫기", ((Button) surface.getChildAt(0)).getText().toString());
    WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
    shadowOf(popup).setCanGoBack(true);
    // Back steps back inside the pop-up while it can go back; after that it closes the pop-up and
    // destroys its web view.
    activity.onBackPressed();
    assertEquals(1, shadowOf(popup).getGoBackInvocations());
    shadowOf(popup).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals(2, root().getChildCount());
    assertTrue(shadowOf(popup).wasDestroyCalled());
  }

  @Test
  public void shareSendsTheNormalizedLinkToAChooser() {
    openPage();
    // The link is normalized: the default https port is dropped and the encoded %23 becomes the
    // #news fragment, so it equals PAGE with that fragment. The shared text is the given text, a
    // newline, then the link.
    navigate("subcal-internal://share?url=https://planner.example:443/user%23news&title=T&text=hello",
        true, true);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("hello\n" + PAGE + "#news", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // A link off the app host and a title of 201 characters are both refused, and nothing is
    // started for either.
    navigate("subcal-internal://share?url=https://news.example/user", true, true);
    navigate("subcal-internal://share?url=" + Uri.encode(PAGE) + "&title=" + "t".repeat(201), true, true);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  private static WebChromeClient.FileChooserParams accepting(int mode, String... types) {
    // Only the mode and the accept types are read; createIntent returns null, so the document
    // intent checked below is one the shell builds.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileChooserAsksForThePageTypeAndAnswersOnce() {
    openPage();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> first = new ArrayList<>();
    List<Uri[]> second = new ArrayList<>();
    chrome.onShowFileChooser(web, first::add, accepting(MODE_OPEN, ".json", "application/json"));
    ValueCallback<Uri[]> later = second::add;
    // Opening a second chooser while the first is still pending answers the first with null, so
    // each callback gets exactly one answer.
    chrome.onShowFileChooser(web, later, accepting(MODE_OPEN, "application/json"));
    assertEquals(1, first.size());
    assertNull(first.get(0));
    // The first chooser's intent is skipped; the result is delivered to the second one.
    shadowOf(activity).getNextStartedActivityForResult();
    IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose.intent.getAction());
    // The accepted MIME type becomes the document intent's type.
    assertEquals("application/json", choose.intent.getType());
    Uri picked = Uri.parse("content://documents/picked.json");
    shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, second.get(0));
    // Several files picked at once come back as clip data, and the page gets each of them.
    List<Uri[]> many = new ArrayList<>();
    chrome.onShowFileChooser(web, many::add, accepting(MODE_OPEN_MULTIPLE));
    choose = shadowOf(activity).getNextStartedActivityForResult();
    // Multiple mode sets EXTRA_ALLOW_MULTIPLE even when no accept types are given.
    assertTrue(choose.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri other = Uri.parse("content://documents/other.json");
    Intent both = new Intent();
    both.setClipData(new ClipData(null, new String[] {"*/*"}, new ClipData.Item(picked)));
    both.getClipData().addItem(new ClipData.Item(other));
    shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, both);
    assertArrayEquals(new Uri[] {picked, other}, many.get(0));
  }

  @Test
  public void systemInsetsBecomeTheRootPaddingAndAreConsumed() {
    open(null);
    // Padding takes the largest value per edge across system bars, cutout and keyboard: left 40
    // from the cutout, top 60 from the cutout over 50, right 0, and bottom 300 from the keyboard
    // over 30.
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 50, 0, 30))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(40, 60, 0, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
    WindowInsets left = root().dispatchApplyWindowInsets(insets);
    assertArrayEquals(new int[] {40, 60, 0, 300}, new int[] {root().getPaddingLeft(),
        root().getPaddingTop(), root().getPaddingRight(), root().getPaddingBottom()});
    // All three inset types are consumed in the returned insets, so child views do not pad for
    // them again.
    assertEquals(Insets.NONE, left.getInsets(WindowInsets.Type.systemBars()
        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()));
  }

  @Test
  public void recreationReloadsThePageAndReportsAnInterruptedExport() throws Exception {
    openPage();
    load(PAGE + "?event=e1");
    // Recreation reloads the last loaded URL, query included; attach rebinds the base-class fields
    // to the new activity.
    controller.recreate();
    attach();
    assertEquals(PAGE + "?event=e1", loaded());
    load(PAGE);
    exportBackup();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT,
        shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    // An export started before recreation loses its pending data, so an OK result delivered to the
    // new activity ends in a toast rather than a write.
    controller.recreate();
    attach();
    shadowOf(activity).callOnActivityResult(702, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://documents/backup.json")));
    assertTrue(toast().startsWith("앱이 다시 시작되어 저장할 기록이 사라졌어요."));
  }

  @Test
  public void insetsPolicyTakesTheLargestEdgeAndNeverBelowZero() {
    // Each edge takes the largest of the three arrays, clamped at zero: left max(1, 3, -2) = 3,
    // top max(-3, -1, -5) is negative so 0, right 9, and bottom 4.
    assertArrayEquals(new int[] {3, 0, 9, 4}, SystemInsetsPolicy.combine(
        new int[] {1, -3, 9, 2}, new int[] {3, -1, 0, 4}, new int[] {-2, -5, 1, 4}));
    // Every array must have exactly four entries; three or five throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> SystemInsetsPolicy.combine(
        new int[3], new int[4], new int[4]));
    assertThrows(IllegalArgumentException.class, () -> SystemInsetsPolicy.combine(
        new int[4], new int[4], new int[5]));
  }

  @Test
  public void safeInsetsFallsBackForGoodAfterOneFailure() {
    SafeInsets guard = new SafeInsets();
    assertEquals("ok", guard.run(() -> "ok", error -> "handled", "fallback"));
    // A null result counts as a failure and returns the handler's value; from then on this guard
    // returns the fallback even when the action succeeds.
    assertEquals("handled", guard.run(() -> null, error -> "handled", "fallback"));
    assertEquals("fallback", guard.run(() -> "ok", error -> "handled", "fallback"));
    SafeInsets throwing = new SafeInsets();
    // When both the action and the handler throw, the fallback is returned and the guard stays
    // tripped.
    assertEquals("fallback", throwing.run(() -> { throw new IllegalStateException(); },
        error -> { throw new IllegalStateException(); }, "fallback"));
    assertEquals("fallback", throwing.run(() -> "ok", error -> "handled", "fallback"));
    SafeInsets disabled = new SafeInsets();
    // disable trips the guard without any failure, so the action's result is never returned.
    disabled.disable();
    assertEquals("fallback", disabled.run(() -> "ok", error -> "handled", "fallback"));
    // A thrown LinkageError, an Error and not an Exception, still ends in the fallback instead of
    // escaping run.
    assertEquals("fallback", new SafeInsets().run(() -> { throw new LinkageError(); },
        error -> null, "fallback"));
  }
}
