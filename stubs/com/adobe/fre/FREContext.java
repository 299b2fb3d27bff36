// Stand-in for the AIR runtime's com.adobe.fre API, so that the extension compiles and a host can drive it.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/** An extension context: offers its functions by name and sees the Activity that the host runs in. */
public abstract class FREContext {
    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host, before getFunctions(), with the Activity that the AIR app runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
