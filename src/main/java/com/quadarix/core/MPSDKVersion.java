/*
 * Reports the SDK version as a display string and as a comparable code, where 40109 is 4.1.9 by
 * the formula below.
 */
package com.quadarix.core;

public final class MPSDKVersion {

    public static String getSDKVersion() {
        return "4.1.9-hotfix.1";
    }

    /**
     * Grows with every release: major * 10000 + minor * 100 + patch.
     */
    public static int getSDKVersionCode() {
        return 40109;
    }

}
