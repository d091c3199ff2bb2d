/*
 * Checks two classes bundled from another package: a launcher that forwards its link and finishes,
 * and a delegation service's handling of notifications.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.google.androidbrowserhelper.trusted.b_2;

import org.junit.Test;
import org.robolectric.Robolectric;

import site.chatgpt.bravelemur3.gamedays.admin.DelegationService;
import site.chatgpt.bravelemur3.gamedays.admin.LauncherActivity;

public class GamedaysTest extends AppTest {
  @Test
  public void launcherOpensTheWebAppInDisplayModeOne() {
    Uri admin = Uri.parse("https://webapp.example/admin");
    // Only create runs, so the forward must happen during onCreate.
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
        new Intent(app(), LauncherActivity.class).setData(admin)).create().get();
    Intent opened = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(admin, opened.getData());
    // A missing extra would read as the default 0 and fail the check.
    assertEquals(1, opened.getIntExtra(b_2.DISPLAY_MODE, 0));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launcher.getRequestedOrientation());
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void delegationDropsOnlyTheWebAppSubText() {
    DelegationService service = Robolectric.buildService(DelegationService.class).create().get();
    Notification shown = new Notification.Builder(app(), "games").setContentTitle("경기 시작")
        .setSubText("webapp.example").setSmallIcon(R.drawable.ic_subcal_notification).build();
    // The first notification's sub text matches the web app's host. It is checked here after being
    // posted under tag and id 7, without that sub text but with its title and channel kept.
    assertTrue(service.j("sbn", 7, shown, "tag"));
    Notification posted = notices().getNotification("tag", 7);
    assertNull(posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    assertEquals("경기 시작", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("games", posted.getChannelId());
    Notification other = new Notification.Builder(app(), "games").setSubText("news").build();
    service.j("sbn", 8, other, "tag");
    // A notification with any other sub text is posted as the very same object, not a rebuilt
    // copy.
    assertSame(other, notices().getNotification("tag", 8));
  }
}
