// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. Picks the browser that
// handles https links.
package R;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public final class j_2 {
    /** The chosen browser's package, or null when none handles https links. */
    public final String u_3;

    private j_2(String packageName) {
        u_3 = packageName;
    }

    public static j_2 f(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), PackageManager.MATCH_DEFAULT_ONLY);
        return new j_2(info == null || info.activityInfo == null ? null : info.activityInfo.packageName);
    }
}
