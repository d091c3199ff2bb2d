/*
 * Links a WebView page to Firebase Cloud Messaging and to NativePushRegistration, through static
 * state shared by one activity at a time. The hosting activity calls connect, permissionResult,
 * disconnect, ready, resume and pause. Of these, connect, disconnect, ready and permissionResult
 * act only when the WebView shows the trusted /user page. Settings are read from a function the
 * page defines. Server calls run on one background thread, and their results come back to the main
 * thread, where the page is told the new status through an event. While the activity is in the
 * foreground, a ten-second TICK keeps the server copy of the settings and the token in step.
 */
package app.jalrivik.beta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BetaNativePushController {
    /**
     * Every change to the flags below made by background work is posted back to this handler
     * first.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * There is one worker thread, so the enable, updateSettings, unsubscribe and serverReady
     * server calls run one after another, never at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * This request code is passed to requestPermissions, and permissionResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION_REQUEST = 7902;
    /**
     * Weak references keep the static controller from holding the activity and WebView alive;
     * connect's permission path, ready and resume replace them, and TICK and permissionResult read
     * them.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static WeakReference<WebView> web = new WeakReference<>(null);
    /**
     * Set while begin or unsubscribe has work in flight; connect, disconnect, begin, unsubscribe
     * and TICK all return early while it is true, and it is cleared on the main thread when that
     * work ends.
     */
    private static boolean busy;
    /**
     * Set while a TICK settings sync is running, so later ticks skip until it finishes.
     */
    private static boolean polling;
    /**
     * Wall-clock milliseconds before which TICK does nothing; it is set one minute ahead after a
     * failed token step or sync in TICK, or after a failed unsubscribe.
     */
    private static long retryAfter;
    /**
     * Non-null only between connect's permission request and permissionResult; it carries the
     * enrollment value on to begin and tells pause to keep the references.
     */
    private static String pendingEnrollment;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            Activity current = activity.get();
            WebView webView = web.get();
            // The chain stops once the activity is gone or finishing, and nothing posts TICK again
            // until resume.
            if (current == null || current.isFinishing()) return;
            // TICK is rescheduled before the remaining checks, so a tick that skips still leaves
            // the next one queued ten seconds later.
            MAIN.postDelayed(this, 10_000);
            if (!trusted(webView) || busy || polling
                    || System.currentTimeMillis() < retryAfter) return;
            // A pending server unsubscribe comes before syncing; after a failure, it is retried
            // here once retryAfter has passed.
            if (NativePushRegistration.pendingUnsubscribe(current)) {
                unsubscribe(current, webView);
                return;
            }
            if (!NativePushRegistration.enabled(current)) return;
            // Every exit path below must clear polling, or every later tick would return early.
            polling = true;
            readSettings(webView, (games, preferences) -> {
                if (games == null || preferences == null || !NativePushRegistration.enabled(current)) {
                    polling = false;
                    return;
                }
                // If the settings are unchanged and no refresh is due, the tick ends without any
                // network call.
                final boolean syncedBeforeUpdate = NativePushRegistration.sameSettings(
                        current, games, preferences);
                if (syncedBeforeUpdate && !NativePushRegistration.needsRefresh(current)) {
                    polling = false;
                    return;
                }
                try {
                    final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    // Fetches the token and stores it together with the settings on the IO thread,
                    // then reports the status; a failure at time t makes ticks before t + 60000 ms
                    // return early.
                    final Runnable refresh = () -> messaging.getToken().addOnCompleteListener(task -> {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            polling = false;
                            retryAfter = System.currentTimeMillis() + 60_000;
                            return;
                        }
                        final String token = task.getResult();
                        IO.execute(() -> {
                            final boolean ok = NativePushRegistration
                                    .updateSettings(current, token, games, preferences);
                            MAIN.post(() -> {
                                polling = false;
                                if (!ok) retryAfter = System.currentTimeMillis() + 60_000;
                                checkStatus(current, webView);
                            });
                        });
                    });
                    // When the server's token has expired, the FCM token is deleted first so that
                    // getToken issues a new one; the refresh runs only if push is still enabled
                    // when the delete completes.
                    if (NativePushRegistration.serverTokenExpired(current)) {
                        messaging.deleteToken().addOnCompleteListener(task -> {
                            if (task.isSuccessful() && NativePushRegistration.enabled(current)) {
                                refresh.run();
                            } else {
                                polling = false;
                                retryAfter = System.currentTimeMillis() + 60_000;
                            }
                        });
                    } else {
                        refresh.run();
                    }
                } catch (RuntimeException ignored) {
                    // Covers getInstance or listener registration throwing; polling is cleared so
                    // ticks resume after the back-off.
                    polling = false;
                    retryAfter = System.currentTimeMillis() + 60_000;
                }
            });
        }
    };

    private BetaNativePushController() {}

    /**
     * Both arguments are null when the page is untrusted, gives no usable result, or cannot be
     * parsed.
     */
    private interface SettingsCallback {
        void accept(JSONArray games, JSONObject preferences);
    }

    /**
     * Gate for every bridge call and script: only the https page at planner.example/user with
     * no userinfo and the default port qualifies.
     */
    private static boolean trusted(WebView view) {
        if (view == null || view.getUrl() == null) return false;
        final Uri uri = Uri.parse(view.getUrl());
        return "https".equalsIgnoreCase(uri.getScheme())
                && "planner.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && "/user".equals(uri.getPath());
    }

    private static void message(Activity current, String text) {
        if (current != null && !current.isFinishing()) {
            Toast.makeText(current, text, Toast.LENGTH_LONG).show();
        }
    }

    private static void emit(WebView view, boolean enabled, boolean ready, boolean pending) {
        emit(view, enabled, ready, pending, null, null);
    }

    private static void emit(WebView view, boolean enabled, boolean ready, boolean pending,
            JSONArray games, JSONObject preferences) {
        if (!trusted(view)) return;
        // The page receives syncedSettings as null unless both games and preferences are present.
        String settings = "null";
        if (games != null && preferences != null) {
            try {
                settings = new JSONObject().put("games", games).put("preferences", preferences)
                        .toString()
                        .replace("<", "\\u003c")
                        .replace(">", "\\u003e")
                        .replace("&", "\\u0026");
            } catch (Exception ignored) {}
        }
        // The page-side check repeats trusted because the page can change before the script is
        // evaluated; the status is both stored on window.__subcalNativePushState and sent as the
        // subcal-native-push-status event.
        final String script = "(()=>{if(location.origin!=='https://planner.example'||"
                + "location.pathname!=='/user')return;"
                + "window.dispatchEvent(new CustomEvent('subcal-native-push-status',"
                + "{detail:(window.__subcalNativePushState={enabled:" + enabled
                + ",ready:" + ready + ",pending:" + pending
                + ",syncedSettings:" + settings + "})}))})()";
        view.evaluateJavascript(script, null);
    }

    private static void readSettings(WebView view, SettingsCallback callback) {
        if (!trusted(view)) {
            callback.accept(null, null);
            return;
        }
        // The page must define window.__subcalNativePushPreferences as a function; its return
        // value is serialized with JSON.stringify.
        final String script = "(()=>{if(location.origin!=='https://planner.example'||"
                + "location.pathname!=='/user')return null;"
                + "const f=window.__subcalNativePushPreferences;"
                + "return typeof f==='function'?JSON.stringify(f()):null})()";
        view.evaluateJavascript(script, json -> {
            // Trust is checked again because the page may have changed while the script ran;
            // results longer than 32768 characters are rejected before parsing.
            if (!trusted(view) || json == null || json.length() > 32_768) {
                callback.accept(null, null);
                return;
            }
            try {
                // The script result is a JSON string literal that wraps the settings JSON.
                final Object outer = new JSONTokener(json).nextValue();
                // A null script result decodes to JSONObject.NULL rather than a String, and it
                // ends here.
                if (!(outer instanceof String)) {
                    callback.accept(null, null);
                    return;
                }
                // Missing or wrongly typed keys come through as null from optJSONArray and
                // optJSONObject, and callers treat that as a failed read.
                final JSONObject snapshot = new JSONObject((String) outer);
                callback.accept(
                        snapshot.optJSONArray("games"),
                        snapshot.optJSONObject("preferences"));
            } catch (Exception ignored) {
                callback.accept(null, null);
            }
        });
    }

    /**
     * Shows a consent dialog before enrolling; does nothing while busy, while push is already
     * enabled, or while a server unsubscribe is still pending.
     */
    public static void connect(Activity current, WebView view) {
        if (current == null || !trusted(view)) return;
        if (busy || NativePushRegistration.enabled(current)
                || NativePushRegistration.pendingUnsubscribe(current)) return;
        new AlertDialog.Builder(current)
                .setTitle("서브캘 서버 알림 연결")
                .setMessage("알림을 보내기 위해 기기 토큰과 선택한 게임·알림 설정을 서브캘 서버에 저장합니다. 설정에서 언제든 끌 수 있습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("동의하고 연결", (d, w) -> {
                    // From Android 13, showing notifications needs the POST_NOTIFICATIONS runtime
                    // permission; without it, the references and an empty enrollment are stored,
                    // and the flow continues in permissionResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && current.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // A non-null pendingEnrollment marks the request as this class's own, and
                        // it keeps a pause before the result from clearing activity and web.
                        pendingEnrollment = "";
                        activity = new WeakReference<>(current);
                        web = new WeakReference<>(view);
                        current.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                PERMISSION_REQUEST);
                    } else {
                        begin(current, view, "");
                    }
                })
                .show();
    }

    /**
     * Finishes the enrollment that connect put off for the permission prompt; pendingEnrollment is
     * taken and cleared first, so each request is handled once.
     */
    public static void permissionResult(Activity current, int requestCode,
            String[] permissions, int[] results) {
        if (requestCode != PERMISSION_REQUEST) return;
        final String enrollment = pendingEnrollment;
        pendingEnrollment = null;
        final WebView view = web.get();
        // Any mismatch shows a toast and stops: no pending request, a different activity, anything
        // other than one granted POST_NOTIFICATIONS result, or an untrusted page.
        if (enrollment == null || activity.get() != current || permissions.length != 1
                || !Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0])
                || results.length != 1 || results[0] != PackageManager.PERMISSION_GRANTED
                || !trusted(view)) {
            message(current, "알림 권한을 허용한 뒤 다시 연결해 주세요.");
            return;
        }
        begin(current, view, enrollment);
    }

    /**
     * Reads the page settings, fetches an FCM token and calls NativePushRegistration.enable on the
     * IO thread; busy stays true from here until the result is posted back to the main thread.
     */
    private static void begin(Activity current, WebView view, String fallbackEnrollment) {
        if (busy || !trusted(view)) return;
        busy = true;
        readSettings(view, (games, preferences) -> {
            if (games == null || preferences == null) {
                busy = false;
                message(current, "선택 게임과 설정을 확인하지 못했어요.");
                return;
            }
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        busy = false;
                        message(current, "기기 알림 연결을 준비하지 못했어요.");
                        return;
                    }
                    final String token = task.getResult();
                    IO.execute(() -> {
                        // fallbackEnrollment passes through unchanged; both callers in this class
                        // supply an empty string.
                        final boolean ok = NativePushRegistration.enable(
                                current, token, games, preferences, fallbackEnrollment);
                        try {
                            // On success, Firebase auto-init is switched on; on failure, the token
                            // just obtained is deleted, and errors from either call are ignored so
                            // the result still reaches the main thread.
                            if (ok) {
                                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                            } else {
                                FirebaseMessaging.getInstance().deleteToken();
                            }
                        } catch (RuntimeException ignored) {}
                        MAIN.post(() -> {
                            // busy is cleared before checkStatus and unsubscribe, because
                            // unsubscribe returns at once while busy is true; this lets a pending
                            // unsubscribe start right after a failed enrollment.
                            busy = false;
                            if (ok) registrationSuccess(current, view);
                            else message(current, "서브캘 서버 알림 연결에 실패했어요. 네트워크를 확인하고 다시 시도해 주세요.");
                            checkStatus(current, view);
                            if (!ok && NativePushRegistration.pendingUnsubscribe(current)) {
                                unsubscribe(current, view);
                            }
                        });
                    });
                });
            } catch (RuntimeException ignored) {
                busy = false;
                message(current, "Firebase 알림을 준비하지 못했어요.");
            }
        });
    }

    public static void disconnect(Activity current, WebView view) {
        if (current == null || !trusted(view) || busy) return;
        // Local state is turned off before the server call, so incoming messages and token
        // refreshes stop even if the unsubscribe fails.
        NativePushRegistration.disableLocally(current);
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        } catch (RuntimeException ignored) {}
        emit(view, false, false, true);
        unsubscribe(current, view);
    }

    private static void registrationSuccess(Activity current, WebView view) {
        if (current == null || current.isFinishing() || !trusted(view)) return;
        new AlertDialog.Builder(current)
                .setTitle("서브캘 서버 알림 연결 완료")
                .setMessage("알림을 켰어요. 설정에서 언제든 끌 수 있어요.")
                .setPositiveButton("닫기", null)
                .show();
    }

    private static void showTestDeviceId(Activity current, WebView view) {
        if (current == null || current.isFinishing() || !trusted(view)) return;
        final String id = NativePushRegistration.testDeviceId(current);
        if (id == null) {
            message(current, "서브캘 서버 알림을 먼저 연결해 주세요.");
            return;
        }
        new AlertDialog.Builder(current)
                .setTitle("서브캘 시험 기기 코드")
                .setMessage("특정 기기에 시험 알림을 보낼 때 사용해요. 이 코드는 단독으로 알림 발송이나 계정 접근을 허용하지 않습니다.\n\n" + id)
                .setPositiveButton("닫기", null)
                .show();
    }

    /**
     * Asks the server to remove the registration on the IO thread, and deletes the FCM token only
     * if that succeeds; a failure sets the one-minute back-off, and TICK and resume call this
     * again while pendingUnsubscribe reports true.
     */
    private static void unsubscribe(Activity current, WebView view) {
        if (busy) return;
        busy = true;
        IO.execute(() -> {
            final boolean ok = NativePushRegistration.unsubscribe(current);
            if (ok) {
                try {
                    FirebaseMessaging.getInstance().deleteToken();
                } catch (RuntimeException ignored) {}
            }
            MAIN.post(() -> {
                busy = false;
                if (!ok) {
                    retryAfter = System.currentTimeMillis() + 60_000;
                }
                message(current, ok
                        ? "서브캘 서버 알림을 껐어요."
                        : "기기 수신은 중단됐어요. 서버 연결 해제는 다시 시도합니다.");
                checkStatus(current, view);
            });
        });
    }

    /**
     * Records the page as the current activity and WebView, then sends an initial status.
     */
    public static void ready(Activity current, WebView view) {
        if (current == null || !trusted(view)) return;
        activity = new WeakReference<>(current);
        web = new WeakReference<>(view);
        checkStatus(current, view);
    }

    /**
     * When push is enabled, status is sent twice: at once with ready false, and again after
     * serverReady returns and the settings are read again. ready is true only if push is still
     * enabled, no unsubscribe is pending, the settings match the synced copy, no refresh is due
     * and the server reports ready.
     */
    private static void checkStatus(Activity current, WebView view) {
        final boolean enabled = NativePushRegistration.enabled(current);
        final boolean pending = NativePushRegistration.pendingUnsubscribe(current);
        if (!enabled) {
            emit(view, false, false, pending);
            return;
        }
        emit(view, true, false, false);
        IO.execute(() -> {
            final boolean server = NativePushRegistration.serverReady(current);
            MAIN.post(() -> readSettings(view, (games, preferences) -> {
                // enabled and pending are read again because they may have changed during the
                // background server check.
                final boolean currentlyEnabled = NativePushRegistration.enabled(current);
                final boolean currentPending =
                        NativePushRegistration.pendingUnsubscribe(current);
                final boolean same = games != null && preferences != null
                        && NativePushRegistration.sameSettings(current, games, preferences)
                        && !NativePushRegistration.needsRefresh(current);
                // The page gets the synced settings only when they match; otherwise it gets null.
                emit(view, currentlyEnabled,
                        currentlyEnabled && !currentPending && same && server,
                        currentPending, same ? games : null, same ? preferences : null);
            }));
        });
    }

    /**
     * References are stored without a trust check, because TICK checks trust itself.
     */
    public static void resume(Activity current, WebView view) {
        activity = new WeakReference<>(current);
        web = new WeakReference<>(view);
        // The queued TICK is removed before posting, so repeated resumes do not stack extra
        // chains; the first tick fires after one second.
        MAIN.removeCallbacks(TICK);
        MAIN.postDelayed(TICK, 1_000);
        if (trusted(view)) {
            checkStatus(current, view);
            // A pending server unsubscribe is retried as soon as a trusted page resumes.
            if (NativePushRegistration.pendingUnsubscribe(current)) {
                unsubscribe(current, view);
            }
        }
    }

    /**
     * Only the recorded activity stops the TICK chain.
     */
    public static void pause(Activity current) {
        if (activity.get() == current) {
            MAIN.removeCallbacks(TICK);
            // The references are kept while a permission request is pending, so permissionResult
            // can still find them.
            if (pendingEnrollment == null) {
                activity.clear();
                web.clear();
            }
        }
    }
}
