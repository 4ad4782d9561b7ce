/* Stand-in for the outside library io.ralraro.license.core.providers: written from this project's callers, called members only.
 * Describes a module that offers a licensed product. */
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicensedProduct

abstract class LicensedProductProvider(
    val priority: Int,
    val product: LicensedProduct,
    val moduleGroup: String,
    val moduleName: String,
    val moduleVersion: String,
)
