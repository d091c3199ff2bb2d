// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. Opens a web app's Uri in
// the chosen browser.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import R.C_2;
import S.f_2;
import o.q_2;

public class b_2 {
    /** The extra that carries the session's display mode. */
    public static final String DISPLAY_MODE = "display_mode";

    /** What runs when no app can open the Uri. */
    public interface b_3 {
        void a();
    }

    private final Context context;
    private final String provider;

    public b_2(Context context, String provider, int sessionId, C_2 tokens) {
        this.context = context;
        this.provider = provider;
    }

    /** Opens the builder's Uri with ACTION_VIEW in the provider, when one was picked, then runs gotIt. */
    public void r(q_2 session, n.b_2 data, f_2 request, Runnable gotIt, b_3 callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data.uri())
                .putExtra(DISPLAY_MODE, session.displayMode());
        if (provider != null) intent.setPackage(provider);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            if (callback != null) callback.a();
            return;
        }
        if (gotIt != null) gotIt.run();
    }
}
