/*
 * Exposes one static flag that starts true; the class offers no way to change it.
 */
package com.pelnelia.fbwrapper;

public class FeatureFlags {
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
