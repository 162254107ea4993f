package io.toro.marketplace;

/**
 * Installs a script into a package.
 */
public final class ScriptInstallConfig extends InstallConfig {

    public ScriptInstallConfig(String packageName) {
        super(packageName);
    }
}
