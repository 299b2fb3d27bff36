// Stand-in for the AIR runtime's com.adobe.fre API, so that the extension compiles and a host can drive it.
package com.adobe.fre;

/** The class that an extension descriptor names as its initializer. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
