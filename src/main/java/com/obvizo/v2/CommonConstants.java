/*
 * Holds the custom scheme that the app's deep links start with; the class has no instances.
 */
package com.obvizo.v2;

/**
 * Constants shared across the app
 */
public final class CommonConstants {
    /**
     * The app's own link scheme, which the deep links that open its screens start with.
     */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "rtplive://";

    private CommonConstants() {
    }
}
