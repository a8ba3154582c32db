// Stand-in for the Tapjoy SDK, which no registry serves: only the member that the showcase calls. It is not the
// Tapjoy SDK and mediates no ads; its version names it as a stand-in.
package com.tapjoy;

public class Tapjoy {

    /**
     * @return the version of this stand-in
     */
    public static String getVersion() {
        // A fixed text, unlike Tapjoy, whose getVersion gives the SDK's version.
        return "stand-in";
    }
}
