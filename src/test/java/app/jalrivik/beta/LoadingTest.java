/*
 * Tests MainActivity's loading cover and back handling by calling the WebViewClient's callbacks
 * directly to fake starts, errors and finishes, then tests MainFrameLoad on its own.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;

public class LoadingTest extends AppTest {
  private View loading() {
    return root().getChildAt(1);
  }

  private String message() {
    // The column is the cover's only child, and the message is its third view, after the mark and
    // the spinner.
    return ((TextView) ((ViewGroup) ((ViewGroup) loading()).getChildAt(0)).getChildAt(2))
        .getText().toString();
  }

  private static WebResourceResponse status(int code) {
    return new WebResourceResponse("text/html", "UTF-8", code, "status", null, null);
  }

  @Test
  public void loadingViewCoversThePageUntilTheTrustedPageFinishes() {
    open(null);
    assertEquals(View.VISIBLE, loading().getVisibility());
    load(PAGE);
    assertEquals(View.GONE, loading().getVisibility());
  }

  @Test
  public void mainFrameFailuresShowARetryThatReloadsOnce() {
    open(null);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, START, null);
    // A network error for the main frame of the started URL fails that load and shows the retry
    // message.
    client.onReceivedError(web, request(START, true, false), null);
    assertTrue(message().startsWith("화면을 불러오지 못했어요."));
    // The error page's finish leaves the cover up, since canFinish is false while the load has
    // failed.
    client.onPageFinished(web, START);
    assertEquals(View.VISIBLE, loading().getVisibility());
    loading().performClick();
    loading().performClick();
    // Two taps gave one reload, so a tap before the next load starts does not reload again.
    assertEquals(1, shadowOf(web).getReloadInvocations());
    load(START);
    assertEquals(View.GONE, loading().getVisibility());

    client.onPageStarted(web, START, null);
    // 503 is at least 500, so it counts as a server error with its own message.
    client.onReceivedHttpError(web, request(START, true, false), status(503));
    assertTrue(message().startsWith("서버에 문제가 생겼어요."));
    load(START);
    // After a fresh successful load, a subframe error and a 404 both leave the cover hidden.
    client.onReceivedError(web, request(PAGE + "?frame", false, false), null);
    client.onReceivedHttpError(web, request(START, true, false), status(404));
    assertEquals(View.GONE, loading().getVisibility());
  }

  @Test
  public void backGoesToThePageFirstThenAsksBeforeExit() {
    openPage();
    activity.onBackPressed();
    // Back asks the page first; true means the page handled it, so no exit dialog appears.
    answer("__subcalHandleBack", "true");
    assertNull(dialog());
    activity.onBackPressed();
    answer("__subcalHandleBack", "false");
    assertEquals("서브캘 시험 앱을 종료할까요?", shadowOf(dialog()).getMessage().toString());
    // Cancel only closes the dialog and leaves the activity running.
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    answer("__subcalHandleBack", "false");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void mainFrameLoadFailsOnlyTheLoadItBegan() {
    MainFrameLoad load = new MainFrameLoad();
    // Before start no URL is tracked, so no error can fail a load.
    assertFalse(load.networkError(true, null));
    load.start("a");
    assertFalse(load.networkError(false, "a"));
    assertFalse(load.networkError(true, "b"));
    assertFalse(load.serverError(true, "a", 499));
    assertTrue(load.canFinish("a", "x"));
    // A URL that is not the started one still finishes when it equals the view's current URL.
    assertTrue(load.canFinish("c", "c"));
    assertFalse(load.canFinish("c", "x"));
    assertFalse(load.canFinish(null, null));
    assertTrue(load.serverError(true, "a", 500));
    assertFalse(load.canFinish("a", "a"));
    // Starting again clears the earlier failure.
    load.start("a");
    assertTrue(load.canFinish("a", null));
    assertTrue(load.networkError(true, "a"));
    assertFalse(load.canFinish("a", "a"));
  }
}
