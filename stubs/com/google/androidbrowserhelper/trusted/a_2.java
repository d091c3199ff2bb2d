// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. The screen that launches a
// web app's Uri through b_2.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import R.B_2;
import R.C_2;
import R.j_2;
import S.f_2;
import o.q_2;

public class a_2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = j();
        if (uri == null) {
            finish();
            return;
        }
        // The launch finishes this screen once it went through, or when nothing could open it.
        e().r(new q_2(), new n.b_2(uri), new f_2(), this::finish, this::finish);
    }

    /** The launching intent's data. */
    protected Uri j() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getData();
    }

    protected b_2 e() {
        return new b_2(this, j_2.f(this).u_3, B_2.a(getTaskId()), new C_2(this));
    }
}
