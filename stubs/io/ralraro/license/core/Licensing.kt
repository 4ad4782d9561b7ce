/* Stand-in for the outside library io.ralraro.license.core (licence types and lookup): written from this project's callers,
 * called members only. It finds no licence and refuses every check: license() throws LicenseNotFoundException and
 * utilize(...) throws LicenseRateLimitExceededException, whatever the key, setting, date or class. */
package io.ralraro.license.core

import io.ralraro.license.core.providers.LicensedProductProvider
import java.time.Instant
import java.util.ServiceLoader

enum class Executor { PROGRAMMATIC, JAR }

enum class LicensedProduct { ENTERPRISE }

enum class RalraroFeature { TEST, MOCK, BACKWARD_COMPATIBILITY_CHECK, WORKFLOW_DESIGNED }

enum class RalraroProtocol { HTTP, GRPC, KAFKA, PUBSUB, GRAPHQL }

enum class LicenseType { OSS, ENTERPRISE }

enum class UserType { SERVICE_ACCOUNT }

abstract class License {
    abstract val licenseType: LicenseType
    abstract fun isExpired(): Boolean
}

/** A licence with its holder's user type and the instant it ends; expired once that instant has passed. */
class LicenseV3(
    override val licenseType: LicenseType,
    val userType: UserType,
    val endDate: Instant,
) : License() {
    override fun isExpired(): Boolean = Instant.now().isAfter(endDate)
}

class LicenseNotFoundException(message: String) : Exception(message)
class LicenseExpiredException(message: String) : Exception(message)
class LicenseNotYetValidException(message: String) : Exception(message)
class LicenseRateLimitExceededException(message: String) : Exception(message)

object LicenseResolver {
    fun license(): License = throw LicenseNotFoundException("No licence was found.")

    @Throws(LicenseRateLimitExceededException::class)
    fun utilize(
        product: LicensedProduct,
        feature: RalraroFeature,
        protocols: List<RalraroProtocol>,
        tags: Set<String> = emptySet(),
    ) {
        val module = providerOf(product)?.let { "${it.moduleGroup}:${it.moduleName} ${it.moduleVersion}" } ?: product
        throw LicenseRateLimitExceededException(
            "No licence allows $module $feature for ${protocols.joinToString()}."
        )
    }

    /** The registered module that offers [product]; the highest priority wins. */
    private fun providerOf(product: LicensedProduct): LicensedProductProvider? =
        ServiceLoader.load(LicensedProductProvider::class.java).filter { it.product == product }.maxByOrNull { it.priority }
}
