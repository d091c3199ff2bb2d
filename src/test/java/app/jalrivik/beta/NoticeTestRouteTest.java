/*
 * Drives the internal notification-test address through the page's navigation handler and checks
 * when a test notice appears. The notice is posted only on a navigation with both flags true, and
 * only while the notification permission is held or once it is granted. Each test sets the
 * permission state with permit before opening the page, because the route asks for the permission
 * when it is missing. A posted notice is also written to the native push inbox.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class NoticeTestRouteTest extends AppTest {
  /**
   * Internal-scheme address that the shell handles itself instead of loading it in the web view.
   */
  static final String TEST = "subcal-internal://notification/test";

  @Test
  public void gestureOnTheTrustedPagePostsTheTestNotice() {
    permit(true);
    openPage();
    // The address is consumed even with the last flag false, but that call posts no notice; only
    // the call with both flags true posts one.
    assertTrue(navigate(TEST, true, false));
    assertEquals(0, notices().size());
    navigate(TEST, true, true);
    Notification notice = notices().getAllNotifications().get(0);
    assertEquals("서브캘 시험 알림", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("알림이 잘 오는지 확인하는 시험 알림이에요.", notice.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_subcal_notification, notice.getSmallIcon().getResId());
    // The test notice is saved to the native push inbox too, so the exported inbox JSON contains
    // its title.
    assertTrue(NativePushInbox.exportJson(new NativePushStorage(app())).contains("서브캘 시험 알림"));
  }

  @Test
  public void withoutThePermissionItAsksAndARefusalPostsNothing() {
    permit(false);
    openPage();
    navigate(TEST, true, true);
    // The result must be answered with the same request code and permission array that were asked
    // for, or the shell would not match it to this request.
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("시험 알림을 보려면 알림을 허용해 주세요.", toast());
    assertEquals(0, notices().size());
    // A later grant result for the same request still posts the notice, so a refusal does not drop
    // the pending test notice.
    permit(true);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, notices().size());
  }
}
