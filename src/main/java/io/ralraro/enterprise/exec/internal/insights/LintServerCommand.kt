/*
 * Turns lint-server command-line options, plus two TLS password environment variables, into
 * validated LintServerSettings, checks the license, and starts LintServer. call() first sets debug
 * logging, then builds the settings through createServerConfig, whose helpers each validate one
 * group of options and throw IllegalArgumentException through require. After that it resolves the
 * license and accepts only an unexpired enterprise service-account LicenseV3. Every startup
 * failure is logged as a server.start_failed event and returns exit code 1, so only a started
 * server yields 0.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.enterprise.exec.internal.LoggingConfigurer
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import java.net.URI
import java.util.concurrent.Callable
import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "lint-server",
    mixinStandardHelpOptions = true,
    description = [
        "Ralraro Lint server which exposes an API to lint API specs"
    ],
)
class LintServerCommand : Callable<Int> {
    /**
     * Each group is one issuer with its JWKS URL; zero groups is allowed and leaves JWT
     * authentication off unless another JWT option is given.
     */
    @ArgGroup(exclusive = false, multiplicity = "0..*", heading = "JWT issuer options (repeat this pair):%n")
    private var jwtIssuers: List<JwtIssuerOptions> = mutableListOf()

    @Option(names = ["--jwt-audience"], description = ["Expected audience in caller JWTs."])
    var jwtAudience: String? = null

    @Option(
        names = ["--jwt-match"],
        converter = [ClaimNameConverter::class, JwtMatchValueConverter::class],
        paramLabel = "claim=JSON",
        description = [
            "JWT claim and expected JSON value. Strings require every configured whitespace-delimited token as an exact, case-sensitive match.",
            "Configured strings and arrays match either whitespace-delimited string claims or array claims; all values are required. Empty configurations do not match.",
            "Repeat for each claim; all configured matches must pass.",
        ],
        type = [String::class, JsonNode::class],
    )
    /**
     * Maps each claim name to its expected JSON value, filled by the two converters; the linked
     * map keeps the order in which the options were given.
     */
    private var jwtMatchers: Map<String, JsonNode> = linkedMapOf()

    @Option(
        names = ["--allowed-config-repo-url"],
        description = ["Central configuration Git repository allowed in lint requests. Repeat for each repository."],
    )
    private var allowedConfigRepoUrls: MutableList<String> = mutableListOf()

    @Option(
        names = ["--allowed-spec-download-host"],
        description = ["Specification download hostname allowed in lint requests. Repeat for each hostname. Disables specification download redirects."],
    )
    private var allowedSpecDownloadHosts: MutableList<String> = mutableListOf()

    @Option(names = ["--port"], description = ["Port to listen on."], defaultValue = "8000")
    var port: Int = 8000

    @Option(names = ["--debug"], description = ["Enable lint-server debug logs."])
    var debug: Boolean = false

    @Option(
        names = ["--max-spec-char-size"],
        description = [
            "Maximum specification size in Unicode code points. Defaults to 25 MB; values below the 25 MB cap are configurable. Specifications above this value are rejected."
        ],
        defaultValue = "26214400",  // Default to 25 MB
    )
    /**
     * 25 * 1024 * 1024 = 26214400, the same number as the picocli default string.
     */
    var maxSpecCharSize: Int = (25 * 1024 * 1024)

    @Option(names = ["--tls-keystore"], description = ["Read-only PKCS#12 keystore containing the server certificate chain and private key. Enables HTTPS."])
    var tlsKeystore: String? = null

    @Option(names = ["--tls-key-alias"], description = ["Private-key entry alias in the TLS keystore. Required when TLS is configured."])
    var tlsKeyAlias: String? = null

    @Option(names = ["--background-job-max-retries"], description = ["Maximum retries after the first failed Insights attempt. Defaults to 3; zero disables retries."], defaultValue = "3")
    var backgroundJobMaxRetries: Int = 3

    @Option(names = ["--background-job-retry-initial-delay-seconds"], description = ["Delay in seconds before the first Insights retry. Defaults to 3."], defaultValue = "3")
    var backgroundJobRetryInitialDelaySeconds: Long = 3L

    @Option(names = ["--background-job-retry-multiplier"], description = ["Factor greater than or equal to 1 for increasing Insights retry delays. Defaults to 3."], defaultValue = "3")
    var backgroundJobRetryMultiplier: Double = 3.0

    @Option(names = ["--insights-queue-capacity-mb"], description = ["Maximum queued and reserved Insights payload size in MiB."], defaultValue = "64")
    var insightsQueueCapacityMb: Long = 64

    @Option(names = ["--insights-queue-capacity-threshold"], description = ["Pause new lint requests at this percentage of Insights queue capacity used; resume below it."], defaultValue = "80")
    var insightsQueueCapacityThreshold: Int = 80

    private fun createInsightsQueueConfig(): InsightsQueueSettings {
        // 8796093022207 is 2^43 - 1, the largest value whose product with 1024 * 1024 still fits
        // in a Long (2^63 - 2^20), so the byte count below cannot overflow; zero and negatives are
        // rejected, while the threshold percentage is passed on unchecked here.
        require(insightsQueueCapacityMb in 1L..8796093022207L) {
            "--insights-queue-capacity-mb must be a positive integer no greater than 8796093022207."
        }
        return InsightsQueueSettings(
            capacityBytes = insightsQueueCapacityMb * 1024 * 1024,
            capacityThresholdPercent = insightsQueueCapacityThreshold,
        )
    }

    fun createJwtAuthConfig(): JwtStartupSettings? {
        // Setting any single JWT option switches authentication on, so an incomplete set fails
        // startup instead of being ignored; with none set the result is null and authentication is
        // off.
        val jwtAuthEnabled = jwtIssuers.isNotEmpty() || jwtAudience != null || jwtMatchers.isNotEmpty()
        if (!jwtAuthEnabled) return null
        // A blank audience fails too, which also guarantees the non-null assertion on jwtAudience
        // below.
        require(jwtIssuers.isNotEmpty() && jwtAudience?.isNotBlank() == true) {
            "To enable JWT authentication, provide --jwt-audience and at least one matching --jwt-issuer and --jwt-jwks-url pair. To disable authentication, omit all JWT options."
        }
        return JwtStartupSettings(parseJwtIssuers(), jwtAudience!!, jwtMatchers)
    }

    /**
     * The environment is a parameter so that TLS passwords can come from a given map instead of
     * the process environment. Arguments are evaluated in the order written, so a JWT error is
     * reported before a URL, host, queue or TLS error.
     */
    fun createServerConfig(env: Map<String, String> = System.getenv()): LintServerSettings =
        LintServerSettings(
            jwt = createJwtAuthConfig(),
            allowedConfigRepoUrls = parseAllowedConfigRepoUrls(),
            allowedSpecDownloadHosts = parseAllowedSpecDownloadHosts(),
            insightsRetryPolicy = createRetryPolicy(),
            maxSpecCodePoints = maxSpecCharSize,
            insightsQueue = createInsightsQueueConfig(),
            tls = createTlsConfig(env),
        )

    private fun createTlsConfig(env: Map<String, String>): TlsConfig? {
        val keystore = tlsKeystore
        val alias = tlsKeyAlias
        // With neither TLS option there is no TLS config; with exactly one, or with either one
        // blank, the require below fails.
        if (keystore == null && alias == null) return null
        require(!keystore.isNullOrBlank() && !alias.isNullOrBlank()) {
            "--tls-keystore and --tls-key-alias must be configured together."
        }
        // Passwords come only from the environment, and the private-key password falls back to the
        // keystore password when its own variable is absent.
        val keystorePassword = env["RALRARO_TLS_KEYSTORE_PASSWORD"]
            ?: throw IllegalArgumentException("RALRARO_TLS_KEYSTORE_PASSWORD must be set when --tls-keystore is configured.")
        val privateKeyPassword = env["RALRARO_TLS_PRIVATE_KEY_PASSWORD"] ?: keystorePassword
        return TlsConfig.load(keystore, alias, keystorePassword, privateKeyPassword)
    }

    private fun createRetryPolicy(): InsightsRetryPolicy =
        InsightsRetryPolicy(backgroundJobMaxRetries, backgroundJobRetryInitialDelaySeconds, backgroundJobRetryMultiplier)

    fun parseAllowedConfigRepoUrls(): List<URI> =
        allowedConfigRepoUrls.map {
            // runCatching turns a URISyntaxException into null, so a malformed string gets the
            // same require message as a non-HTTP one.
            val value = runCatching { URI(it) }.getOrNull()
            require(value != null && value.isAbsolute && value.host != null && value.isHttpUrl()) {
                "Allowed config repository URL must be an absolute HTTP(S) URL with a host."
            }
            value
        }

    fun parseAllowedSpecDownloadHosts(): List<String> =
        allowedSpecDownloadHosts.map {
            require(it.isHostname()) {
                "Allowed specification download host must be a hostname without a scheme, port, or path."
            }
            it
        }

    fun parseJwtIssuers(): Map<String, URI> {
        // Blanks and duplicates are rejected before the map is built, because a repeated issuer
        // would otherwise replace the earlier JWKS URL in the map without notice.
        require(jwtIssuers.all { it.issuer.isNotBlank() }) { "JWT issuer must not be blank." }
        require(jwtIssuers.map(JwtIssuerOptions::issuer).distinct().size == jwtIssuers.size) { "JWT issuers must be unique." }
        return linkedMapOf<String, URI>().apply {
            jwtIssuers.forEach { issuer ->
                val jwksUrl = runCatching { URI(issuer.jwksUrl) }.getOrNull()
                // Malformed, relative or host-less URLs fail here; the scheme is checked
                // separately below with the same message.
                require(jwksUrl != null && jwksUrl.isAbsolute && jwksUrl.host != null) {
                    "JWKS URL must be an absolute HTTP(S) URL with a host."
                }
                require(jwksUrl.isHttpUrl()) { "JWKS URL must be an absolute HTTP(S) URL with a host." }
                put(issuer.issuer, jwksUrl)
            }
        }
    }

    override fun call(): Int {
        // Logging is configured before the settings are built, so that a config failure is logged
        // at the chosen verbosity.
        VerboseFlag.enabled = debug
        LoggingConfigurer.configure(debug)

        val config = try {
            createServerConfig()
        } catch (e: Exception) {
            logStartFailure(e)
            return 1
        }

        val license = try {
            // A license of any other class, or none at all, becomes null through as? and is
            // reported as LICENSE_UNAVAILABLE below; an exception while resolving it goes through
            // logStartFailure instead.
            val rawLicense = LicenseResolver.license()
            (rawLicense as? LicenseV3)
        } catch (e: Exception) {
            logStartFailure(e)
            return 1
        }

        if (license == null) {
            LintLogger.info(
                component = "server",
                event = "server.start_failed",
                fields = mapOf(
                    "code" to "LICENSE_UNAVAILABLE",
                    "outcome" to "failure",
                ),
            )
            return 1
        }

        // Both conditions must hold, so an enterprise license whose user type is not a service
        // account is rejected as well.
        if (license.licenseType != LicenseType.ENTERPRISE || license.userType != UserType.SERVICE_ACCOUNT) {
            LintLogger.info(
                component = "server",
                event = "server.start_failed",
                fields = mapOf(
                    "code" to "LICENSE_TYPE_NOT_SUPPORTED",
                    "outcome" to "failure",
                ),
            )
            return 1
        }

        // Expiry is checked only after the type, so an expired license of the wrong type reports
        // LICENSE_TYPE_NOT_SUPPORTED.
        if (license.isExpired()) {
            LintLogger.info(
                component = "server",
                event = "server.start_failed",
                fields = mapOf(
                    "code" to "LICENSE_EXPIRED",
                    "outcome" to "failure",
                ),
            )
            return 1
        }

        // 0 is returned only after start() returns normally; an exception it throws is not caught
        // here.
        LintServer(port, config, license).start()
        return 0
    }

    /**
     * Logs the failure twice: an info entry with the exception class and message, using an empty
     * string when the message is null because the fields map holds only non-null values, and an
     * error entry carrying the throwable itself.
     */
    private fun logStartFailure(exception: Exception) {
        LintLogger.info(
            component = "server",
            event = "server.start_failed",
            fields = mapOf(
                "outcome" to "failure",
                "exceptionType" to exception.javaClass.name,
                "errorMessage" to (exception.message ?: ""),
            ),
        )
        LintLogger.error(
            component = "server",
            event = "server.start_failed",
            fields = mapOf("outcome" to "failure"),
            throwable = exception,
        )
    }
}

/**
 * A relative URI has a null scheme, and Kotlin's equals on a nullable String then returns false,
 * so it does not count as HTTP.
 */
private fun URI.isHttpUrl(): Boolean = scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

// A bare hostname: parsing it as an authority must yield the same text with no user info, port, path, query or fragment.
private fun String.isHostname(): Boolean {
    val parsed = runCatching { URI("https://$this") }.getOrNull() ?: return false
    return !parsed.host.isNullOrBlank() &&
        parsed.rawAuthority == this &&
        parsed.rawUserInfo == null &&
        parsed.port == -1 &&
        parsed.rawPath.isEmpty() &&
        parsed.rawQuery == null &&
        parsed.rawFragment == null
}
