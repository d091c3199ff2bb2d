// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. A service that posts a web
// app's notifications.
package R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class g_2 extends Service {
    /** Posts the notification under its tag and id. */
    public boolean j(String sbn, int notificationId, Notification notification, String notificationTag) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notificationTag, notificationId, notification);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
