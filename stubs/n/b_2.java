// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. Builds the launch for one Uri.
package n;

import android.net.Uri;

public final class b_2 {
    private final Uri uri;

    public b_2(Uri uri) {
        this.uri = uri;
    }

    public Uri uri() {
        return uri;
    }
}
