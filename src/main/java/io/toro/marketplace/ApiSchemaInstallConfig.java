package io.toro.marketplace;

import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Installs an API schema into a package.
 */
public final class ApiSchemaInstallConfig extends InstallConfig {

    public ApiSchemaInstallConfig(String packageName) {
        super(Collections.singletonMap("package", Preconditions.checkNotNull(packageName, "null package")));
    }
}
