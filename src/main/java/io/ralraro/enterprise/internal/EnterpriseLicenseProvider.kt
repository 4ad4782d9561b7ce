/*
 * Registers the enterprise product with the licensing layer at priority 10, identifying this
 * module by the group, name and version from VersionInfo.
 */
package io.ralraro.enterprise.internal

import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.providers.LicensedProductProvider

class EnterpriseLicenseProvider : LicensedProductProvider(
    priority = 10,
    product = LicensedProduct.ENTERPRISE,
    moduleGroup = VersionInfo.group,
    moduleName = VersionInfo.name,
    moduleVersion = VersionInfo.version
)
