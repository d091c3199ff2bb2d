/*
 * Android application class whose onCreate only runs the platform's default setup.
 */
package site.chatgpt.bravelemur3.gamedays.admin;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
