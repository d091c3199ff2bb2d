// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. The token store that a launch
// is handed; nothing here reads it.
package R;

import android.content.Context;

public final class C_2 {
    public C_2(Context context) {}
}
