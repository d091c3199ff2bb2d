/*
 * Launcher activity that supplies its own b_2 from e(). The r override in that b_2 calls
 * session.e(1) before handing off to the superclass. The activity also resets the requested screen
 * orientation once the superclass's onCreate has run, and the j override returns the superclass
 * value unchanged.
 */
package site.chatgpt.bravelemur3.gamedays.admin;

import R.B_2;
import R.C_2;
import R.j_2;

import S.f_2;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.b_2;

import o.q_2;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.a_2 {
    /**
     * Creates a b_2 that sets display mode 1 on the session before launching.
     */
    @Override
    protected b_2 e() {
        // The anonymous subclass passes the constructor arguments on, built from this activity and
        // its task id, and overrides only r.
        return new b_2 (
                this,
                j_2.f(this).u_3,
                B_2.a(getTaskId()),
                new C_2(this)) {
            @Override
            public void r(q_2 session, n.b_2 data,
                                       f_2 request, Runnable gotIt,
                                       b_2.b_3 callback) {
                session.e(1);
                super.r(session, data, request, gotIt, callback);
            }
        };
    }
    
    @Override
    protected Uri j() {
        return super.j();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UNSPECIFIED leaves rotation to the system; it is set after super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
