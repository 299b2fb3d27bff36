// Stand-in for the AIR runtime's com.adobe.fre API, so that the extension compiles and a host can drive it.
package com.adobe.fre;

/** An ActionScript value handed to a function; this stand-in holds strings only. */
public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    /** Wraps an ActionScript string, as the host does for each argument. */
    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
