/*
 * Turns the resolved license into a status and a remedy for the MCP server. It maps both the
 * license's own state and the exceptions thrown while resolving it onto LicenseStatus values.
 * checkLicense catches any Exception, so every such failure yields a result rather than
 * propagating, and all results are built through createResult.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseNotFoundException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType

object LicenseChecker {
    fun checkLicense(): McpLicenseCheckResult {
        return try {
            val license = LicenseResolver.license()
            when {
                // Expiry is tested before type, so an expired OSS license reports INVALID rather
                // than INSUFFICIENT.
                license.isExpired() -> createResult(
                    status = LicenseStatus.INVALID,
                    remedy = "Renew or replace the expired license in the MCP server environment.",
                )
                // A current OSS license resolves but is not enough, and any other type counts as
                // VALID.
                license.licenseType == LicenseType.OSS -> createResult(
                    status = LicenseStatus.INSUFFICIENT,
                    remedy = "Configure an active Ralraro Enterprise or trial license in the MCP server environment.",
                )
                else -> createResult(
                    status = LicenseStatus.VALID,
                    remedy = "No action required.",
                )
            }
        } catch (exception: LicenseNotFoundException) {
            createResult(
                status = LicenseStatus.UNAVAILABLE,
                remedy = "Configure an active Ralraro Enterprise or trial license in the MCP server environment.",
            )
        } catch (exception: LicenseExpiredException) {
            // Expiry can surface either as this exception or through isExpired, and both give the
            // same status and remedy.
            createResult(
                status = LicenseStatus.INVALID,
                remedy = "Renew or replace the expired license in the MCP server environment.",
            )
        } catch (exception: LicenseNotYetValidException) {
            createResult(
                status = LicenseStatus.INVALID,
                remedy = "Use a license whose validity period has started.",
            )
        } catch (exception: Exception) {
            // This catch-all must stay last, because Kotlin takes the first matching catch and the
            // specific handlers above would otherwise never run.
            createResult(
                status = LicenseStatus.UNAVAILABLE,
                remedy = "Check license configuration and server connectivity, then retry.",
            )
        }
    }

    private fun createResult(
        status: LicenseStatus,
        remedy: String,
    ): McpLicenseCheckResult {
        return McpLicenseCheckResult(
            status = status,
            remedy = remedy,
        )
    }
}
