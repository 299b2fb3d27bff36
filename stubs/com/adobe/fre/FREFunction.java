// Stand-in for the AIR runtime's com.adobe.fre API, so that the extension compiles and a host can drive it.
package com.adobe.fre;

/** A function that ActionScript reaches through ExtensionContext.call(name, args...). */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
