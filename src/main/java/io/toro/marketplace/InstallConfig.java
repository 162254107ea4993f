package io.toro.marketplace;

import java.util.Collections;
import java.util.Map;

/**
 * The settings that an install of a market item sends to the server.
 */
public abstract class InstallConfig {
    private static final InstallConfig NONE = new InstallConfig(Collections.emptyMap()) {
    };

    private final Map<String, ?> settings;

    InstallConfig(Map<String, ?> settings) {
        this.settings = settings;
    }

    /**
     * Sends no settings; fits every kind of item.
     */
    public static InstallConfig none() {
        return NONE;
    }

    public Map<String, ?> toMap() {
        return settings;
    }
}
