package io.toro.marketplace;

import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Installs a script into a package.
 */
public final class ScriptInstallConfig extends InstallConfig {

    public ScriptInstallConfig(String packageName) {
        super(Collections.singletonMap("package", Preconditions.checkNotNull(packageName, "null package")));
    }
}
