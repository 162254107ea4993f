package io.toro.marketplace;

/**
 * Installs an API schema into a package.
 */
public final class ApiSchemaInstallConfig extends InstallConfig {

    public ApiSchemaInstallConfig(String packageName) {
        super(packageName);
    }
}
