/*
 * Reads per-section flags and a type from the "sections" object of the gbsettings.json asset,
 * which is parsed once on first use and kept for the process. Every getter goes through section(),
 * which returns the section's object or an empty one, so a missing key gives false or null.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's per-section settings, read from the gbsettings.json asset that ships with the app.
 * A section id that names no section gets an empty section: not disabled, no reset, no type.
 */
public final class Settings {
    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type");
        // The string must match a constant exactly, LIVE or ONDEMAND; any other value makes
        // valueOf throw IllegalArgumentException.
        return type.isEmpty() ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    /**
     * Synchronized so concurrent first calls parse the asset once. It needs GBApplication's
     * context set, and a missing asset, bad JSON or no "sections" object throws. sSections stays
     * null after a failure, so the next call tries again.
     */
    private static synchronized JSONObject section(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json")) {
                sSections = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Unreadable gbsettings.json", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }
}
