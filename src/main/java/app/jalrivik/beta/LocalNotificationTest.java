package app.jalrivik.beta;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** posts a local test notice through the app's own notice path, asking for the permission first */
final class LocalNotificationTest {
  // Its own code, apart from BetaNativePushController's 7902.
  private static final int PERMISSION_REQUEST = 7903;

  private LocalNotificationTest() {}

  static void requestAndShow(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
      return;
    }
    show(activity);
  }

  static void handlePermissionResult(
      Activity activity, int requestCode, String[] permissions, int[] results) {
    if (requestCode != PERMISSION_REQUEST) return;
    if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
      show(activity);
    } else {
      Toast.makeText(activity, "시험 알림을 보려면 알림을 허용해 주세요.", Toast.LENGTH_LONG).show();
    }
  }

  private static void show(Activity activity) {
    Map<String, String> data = new HashMap<>();
    // A fresh id each time, so a repeated test is never refused as a duplicate.
    data.put("id", "local-test-" + UUID.randomUUID());
    data.put("type", "general");
    data.put("url", "/user#calendar");
    data.put("title", "서브캘 시험 알림");
    data.put("body", "알림이 잘 오는지 확인하는 시험 알림이에요.");
    NativePushDisplay.receive(activity, data);
  }
}
