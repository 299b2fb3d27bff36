/*
 * Entry point of the AIR native extension: the runtime calls createContext to get a
 * NanigansContext, and dispose clears the static references that the tracking code reads.
 */
package com.zaldebex.nanigans;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NanigansExtension implements FREExtension {

    public static final String	TAG = "air.com.zaldebex.blackjackcasino";
    public static FREContext extensionContext = null;
    // this app context will be set once the context is fetched
    public static Context appContext = null;

    @Override
    public FREContext createContext(String contextTypeName) {

        Log.d(TAG, "NanigansExtension CreateContext " + contextTypeName);

        // Each call replaces the stored context.
        extensionContext = new NanigansContext();
        return extensionContext;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "NanigansExtension dispose ");
        extensionContext=null;
        // Clearing appContext lets a later getFunctions call set it again.
        appContext=null;
    }

    @Override
    public void initialize() {
        Log.d(TAG, "NanigansExtension initialize");
    }
}
