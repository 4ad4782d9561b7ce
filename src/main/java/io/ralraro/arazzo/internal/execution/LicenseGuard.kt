/*
 * Checks the license before Arazzo contract tests run by recording enterprise TEST usage, passing
 * the protocol only when it is non-null, along with the excluded tags.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol

internal object LicenseGuard: LicenseCheck {
    override fun checkLicense(protocol: RalraroProtocol?) {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.TEST, listOfNotNull(protocol), ArazzoContractTests.getExcludedTags())
    }
}
