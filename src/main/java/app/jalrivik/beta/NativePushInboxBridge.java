/*
 * Delivers the stored inbox to the currently attached WebView as DOM events on the /user page. A
 * weak reference tracks the view, so a destroyed view is not held. notifyChanged may run on any
 * thread and posts the sync to the view's thread.
 */
package app.jalrivik.beta;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

final class NativePushInboxBridge {
    private static final String HOST = "planner.example";

    private static volatile WeakReference<WebView> active = new WeakReference<>(null);

    private NativePushInboxBridge() {}

    static synchronized void attach(WebView webView) {
        active = new WeakReference<>(webView);
    }

    static synchronized void detach(WebView webView) {
        if (active.get() == webView) active = new WeakReference<>(null);
    }

    static void notifyChanged() {
        WebView webView = active.get();
        if (webView == null) return;
        webView.post(() -> {
            // Checks again when the task runs, since the view may have been detached or replaced
            // after the post.
            if (active.get() == webView) sync(webView);
        });
    }

    static void sync(WebView webView) {
        if (webView == null || !trusted(webView.getUrl())) return;
        for (String batch : NativePushInbox.exportJsonBatches(
                new NativePushStorage(webView.getContext()))) {
            // The page-side check repeats the URL rule, so a page that navigated away after
            // trusted() ran drops the event.
            String script = "(()=>{if(location.origin!=='https://" + HOST
                    + "'||location.pathname!=='/user')return;window.dispatchEvent(new CustomEvent('subcal-native-inbox-delivery',{detail:"
                    + batch + "}))})()";
            webView.evaluateJavascript(script, null);
        }
    }

    private static boolean trusted(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // Accepts only https on the fixed host, with no user info, the default port or 443, and a
        // path of exactly /user.
        return "https".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && "/user".equals(uri.getPath());
    }
}
