/*
 * Holds the enum that Settings maps a section's "type" string to.
 */
package com.obvizo.v2.data;

/**
 * Values of the app's settings
 */
public final class SettingsConstants {
    /**
     * A section's "type"
     */
    public enum ModuleType {
        LIVE,
        ONDEMAND
    }

    private SettingsConstants() {
    }
}
