/*
 * Registers the enterprise licensed product under this build's group, name and version, with 10 as
 * the first provider argument.
 */
package io.ralraro.openapi.internal.license

import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicensedProductProvider

internal class LicenseProvider: LicensedProductProvider(
    10,
    LicensedProduct.ENTERPRISE,
    VersionInfo.group,
    VersionInfo.name,
    VersionInfo.version
)
