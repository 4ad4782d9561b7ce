/*
 * Single-method check of the license for an optional protocol, which may throw
 * LicenseRateLimitExceededException.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.RalraroProtocol

fun interface LicenseCheck {
    @Throws(LicenseRateLimitExceededException::class)
    fun checkLicense(protocol: RalraroProtocol?)
}
