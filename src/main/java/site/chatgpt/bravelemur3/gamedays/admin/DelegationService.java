/*
 * Checks each notification before it reaches the superclass's j. A notification whose sub text
 * contains the web app's host is rebuilt without that sub text, and any other notification,
 * including one with no extras, passes through unchanged.
 */
package site.chatgpt.bravelemur3.gamedays.admin;

import R.g_2;

import android.app.Notification;
import android.os.Bundle;

public class DelegationService extends g_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean j(String sbn, int notificationId, Notification notification, String notificationTag) {
        Bundle extras = notification.extras;
        if (extras != null) {
            CharSequence s = extras.getCharSequence("android.subText");
            // Drop the sub text when it shows the web app's host
            if (s != null && s.toString().contains("webapp.example")) {
                // recoverBuilder rebuilds a builder from the posted notification, so the rebuilt
                // copy keeps the other fields and loses only its sub text.
                Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification);
                builder.setSubText(null);
                notification = builder.build();

            }
        }
        return super.j(sbn, notificationId, notification, notificationTag);
    }
}
