/*
 * Turns a push data map into a stored inbox notice and, when the system allows, a notification
 * whose tap can later be matched back to that notice. receive validates through
 * NativePushPayload.parse, saves through NativePushInbox, signals NativePushInboxBridge, then
 * posts. Each post stores a random nonce per notice id in a private preferences file and puts it
 * in the tap intent. markOpened marks the notice read only when the intent's nonce matches, then
 * deletes the nonce so it works once.
 */
package app.jalrivik.beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

final class NativePushDisplay {
    private static final String CHANNEL = "beta_game_notices";
    static final String NOTICE_EXTRA = "subcal-beta-native-notice-id";
    private static final String NONCE_EXTRA = "subcal-beta-native-notice-nonce";
    private static final String HOST = "planner.example";

    private NativePushDisplay() {}

    /**
     * Returns false only when the payload is rejected or cannot be saved, including an id already
     * in the inbox. Every later return is true because the notice is already stored, even if
     * nothing is shown.
     */
    static boolean receive(Context context, Map<String, String> data) {
        NativePushPayload payload = NativePushPayload.parse(data, System.currentTimeMillis());
        if (payload == null
                || !NativePushInbox.save(new NativePushStorage(context), payload)) return false;
        NativePushInboxBridge.notifyChanged();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "서브캘 게임 알림", NotificationManager.IMPORTANCE_DEFAULT));
        }

        String nonce = UUID.randomUUID().toString();
        SharedPreferences taps = context.getSharedPreferences(
                "beta-native-notification-taps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = taps.edit();
        // Keeps the tap file at no more than LIMIT entries once the new one is added. With 160
        // stored keys, overflow is 160 - 149 = 11, so eleven keys other than this id are removed
        // in the map's iteration order, leaving 149 plus the new entry.
        int overflow = Math.max(0, taps.getAll().size() - (NativePushInbox.LIMIT - 1));
        for (String key : taps.getAll().keySet()) {
            if (overflow <= 0 || key.equals(payload.id)) continue;
            editor.remove(key);
            overflow--;
        }
        // commit writes synchronously. If the nonce is not stored, a tap could never be verified,
        // so no notification is posted.
        if (!editor.putString(payload.id, nonce).commit()) return true;

        // A notice with more than one item opens the calendar filtered by this notice id instead
        // of the payload's own URL.
        String destination = payload.itemCount > 1 && !payload.items.isEmpty()
                ? "/user?notice=" + Uri.encode(payload.id) + "#calendar"
                : payload.url;
        Uri uri = Uri.parse("https://" + HOST + destination);
        // The per-id category makes intents for different notices unequal, so each notice gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras with the newest nonce.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri)
                .addCategory("subcal-beta-notice-" + payload.id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(NOTICE_EXTRA, payload.id)
                .putExtra(NONCE_EXTRA, nonce);
        PendingIntent action = PendingIntent.getActivity(
                context, payload.id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.setSmallIcon(R.drawable.ic_subcal_notification)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setStyle(new Notification.BigTextStyle().bigText(payload.body))
                .setAutoCancel(true)
                .setContentIntent(action)
                .build();
        try {
            // The tag keeps notices apart even when two ids share a hash code.
            manager.notify("subcal-beta-" + payload.id, payload.id.hashCode(), notification);
        } catch (SecurityException ignored) {
            // Permission can be revoked between the preflight check and the post.
        }
        return true;
    }

    static void markOpened(Context context, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra(NOTICE_EXTRA);
        String nonce = intent.getStringExtra(NONCE_EXTRA);
        // Uses the same id format as NativePushPayload.parse. The length cap bounds the nonce
        // before anything is read or compared.
        if (id == null || !id.matches("[A-Za-z0-9:_-]{1,128}")
                || nonce == null || nonce.length() > 64) return;
        SharedPreferences taps = context.getSharedPreferences(
                "beta-native-notification-taps", Context.MODE_PRIVATE);
        String expected = taps.getString(id, "");
        // An empty stored value means no nonce was recorded for this id. MessageDigest.isEqual
        // compares the whole byte arrays rather than stopping at the first difference.
        if (expected.isEmpty() || !MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8))) return;
        // The entry is removed before the notice is marked read, so a repeated intent carrying the
        // same nonce is ignored.
        taps.edit().remove(id).apply();
        NativePushInbox.markRead(new NativePushStorage(context), id);
    }
}
