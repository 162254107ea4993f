package io.toro.marketplace;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

/**
 * The settings that an install of a market item sends to the server.
 */
public abstract class InstallConfig {
    private static final InstallConfig NONE = new InstallConfig(Collections.emptyMap()) {
    };

    private final Map<String, ?> settings;

    private InstallConfig(Map<String, ?> settings) {
        this.settings = settings;
    }

    /**
     * Installs into the named package: the one setting that API schemas and scripts need.
     */
    InstallConfig(String packageName) {
        this(Collections.singletonMap("package", Preconditions.checkNotNull(packageName, "null package")));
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
