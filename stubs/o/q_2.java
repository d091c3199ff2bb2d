// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. The session a launch goes
// through; it carries the display mode.
package o;

public final class q_2 {
    private int displayMode;

    /** Sets the display mode that the launch carries. */
    public void e(int mode) {
        displayMode = mode;
    }

    public int displayMode() {
        return displayMode;
    }
}
