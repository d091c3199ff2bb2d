/*
 * Implements the inbox store as one string under a single key in its own private preferences file,
 * read as empty when never written; write commits synchronously and returns whether the value was
 * stored.
 */
package app.jalrivik.beta;

import android.content.Context;
import android.content.SharedPreferences;

/** keeps the notification inbox queue in shared preferences */
final class NativePushStorage implements NativePushInbox.Store {
  private final SharedPreferences prefs;

  NativePushStorage(Context context) {
    this.prefs = context.getApplicationContext()
        .getSharedPreferences("beta-native-notification-inbox", Context.MODE_PRIVATE);
  }

  @Override public String read() { return prefs.getString("queue", ""); }
  @Override public boolean write(String value) { return prefs.edit().putString("queue", value).commit(); }
}
