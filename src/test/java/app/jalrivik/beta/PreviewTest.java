/*
 * Checks the launcher entry point: the package's launcher intent resolves to the preview activity,
 * which shows an offline sample page in a web view and has a button that starts the main activity.
 * Back asks for confirmation before the preview finishes.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreviewTest extends AppTest {
  @Test
  public void launcherShowsTheOfflineSampleAndItsButtonOpensTheApp() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app().getPackageName());
    ResolveInfo launcher = app().getPackageManager().queryIntentActivities(launch, 0).get(0);
    assertEquals(PreviewActivity.class.getName(), launcher.activityInfo.name);
    PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, launch).setup().get();
    // Views are found by position: the shell is the content frame's first child, the button is its
    // third child and the web view its fourth, so reordering the preview layout breaks these
    // casts.
    ViewGroup shell = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
    // The sample is loaded as inline data with a base URL rather than fetched, so the text is read
    // from the last loadDataWithBaseURL call.
    assertTrue(shadowOf((WebView) shell.getChildAt(3)).getLastLoadDataWithBaseURL().data
        .contains("샘플 화면 · 실제 일정이 아닙니다"));
    shell.getChildAt(2).performClick();
    assertEquals(MainActivity.class.getName(),
        shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backAsksBeforeClosing() {
    PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
    preview.onBackPressed();
    assertEquals("서브캘 시험 앱을 종료할까요?", shadowOf(dialog()).getMessage().toString());
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // idle runs the dialog's posted click handling before isFinishing is checked; the negative
    // button leaves the activity running.
    idle();
    assertFalse(preview.isFinishing());
    // A second Back shows the dialog again, and its positive button finishes the activity.
    preview.onBackPressed();
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(preview.isFinishing());
  }
}
