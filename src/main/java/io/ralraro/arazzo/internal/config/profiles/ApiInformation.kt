/*
 * Resolves the security and Vault profiles of the settings (each merged with the profiles it
 * extends), validates them all and gives the credentials a security requirement names.
 */
package io.ralraro.arazzo.internal.config.profiles

import io.ralraro.arazzo.internal.config.partial.PartialMap
import io.ralraro.arazzo.internal.config.partial.security.OAuth2Validation
import io.ralraro.arazzo.internal.config.partial.vault.VaultValidation
import io.ralraro.arazzo.internal.config.profiles.model.SecurityRequirement
import io.ralraro.arazzo.internal.config.partial.section.ProfileSection
import io.ralraro.arazzo.internal.config.profiles.vault.VaultProfile
import io.ralraro.arazzo.internal.oauth2.SecurityPartial
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Result

/**
 * Keeps both profile maps unresolved; every validate or resolve call walks the extends chains
 * again.
 */
internal class ApiInformation(
    securityProfiles: ProfileSection<SecurityPartial>?,
    vaultProfiles: ProfileSection<VaultProfile>?,
) {
    /**
     * A missing section becomes an empty map. With no settings, validate succeeds and resolve
     * throws for any profile name.
     */
    private val security = PartialMap(securityProfiles?.profiles.orEmpty())
    private val vault = PartialMap(vaultProfiles?.profiles.orEmpty())

    /**
     * Resolving can throw ConfigException, an IllegalArgumentException, for an unknown parent or a
     * cycle. That ends the whole validation with one failure that has no breadcrumb.
     */
    fun validate(): Result = try {
        val profiles = security.resolve()
        // Collects the Vault profiles that fail to build, such as one without a url; they are
        // appended after the three validation results.
        val failures = mutableListOf<Result>()
        Result.fromResults(listOf(
            OAuth2Validation.validateProfile(profiles),
            // validateProfile has already reported the security profiles that do not build
            OAuth2Validation.validateClient(profiles.toConfigs(mutableListOf(), "security") { it.toSecurityConfig() }),
            VaultValidation.validate(vault.resolve().toConfigs(failures, "vault") { it.toSecurityConfig() }),
        ) + failures)
    } catch (e: IllegalArgumentException) {
        Result.Failure(e.message ?: "Invalid profile")
    }

    /**
     * Keeps only the profiles that convert. Each one that throws IllegalArgumentException is
     * recorded with breadcrumb kind.name and dropped, so the later checks see only built configs.
     */
    private inline fun <V, C> Map<String, V>.toConfigs(failures: MutableList<Result>, kind: String, convert: (V) -> C): Map<String, C> =
        mapNotNull { (name, profile) ->
            try {
                name to convert(profile)
            } catch (e: IllegalArgumentException) {
                failures += Result.Failure(e.message ?: "Invalid profile", breadCrumb = "$kind.$name")
                null
            }
        }.toMap()

    /**
     * Resolves each named profile on demand. A null name leaves that field null, and an unknown or
     * cyclic name throws ConfigException here instead of returning a failure.
     */
    fun resolve(requirement: SecurityRequirement, scheme: OpenAPISecurityScheme? = null): ResolvedValue = ResolvedValue(
        security = requirement.securityProfile?.let { security.resolve(it).toSecurityConfig() },
        vault = requirement.vaultProfile?.let { vault.resolve(it).toSecurityConfig() },
        scheme = scheme,
    )
}
