/*
 * Holds Arazzo workflow settings: optional vault and security profile collections plus a map of
 * base URLs. These are read with Jackson from YAML text or from a raw config map. Every parse path
 * validates the result through an ApiInformation that is built lazily from the two profile
 * collections. The same object resolves security requirements. Jackson, argument and contract
 * failures are wrapped in one ContractException with a context message.
 */
package io.ralraro.arazzo.internal.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.config.profiles.ApiInformation
import io.ralraro.arazzo.internal.config.profiles.ResolvedValue
import io.ralraro.arazzo.internal.config.partial.section.ProfileSection
import io.ralraro.arazzo.internal.config.profiles.vault.VaultProfile
import io.ralraro.arazzo.internal.oauth2.SecurityPartial
import io.ralraro.arazzo.internal.config.profiles.model.SecurityRequirement
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.parsing.jacksonYamlFactory
import java.io.File

/**
 * An explicit null for any of the three keys fails deserialisation. A missing key takes the
 * default.
 */
@ConsistentCopyVisibility
data class Settings @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @param:JsonProperty("vault")
    @field:JsonProperty("vault")
    @param:JsonSetter(nulls = Nulls.FAIL)
    @get:JsonIgnore
    val vaultProfiles: ProfileSection<VaultProfile>? = null,
    @param:JsonProperty("security")
    @field:JsonProperty("security")
    @param:JsonSetter(nulls = Nulls.FAIL)
    @get:JsonIgnore
    val securityProfiles: ProfileSection<SecurityPartial>? = null,
    @param:JsonProperty("baseUrls")
    @field:JsonProperty("baseUrls")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val baseUrls: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Each mapper is built on first use and then shared by all parsing and by withMappers.
         */
        private val plainMapper: ObjectMapper by lazy { createPlainMapper() }
        private val yamlMapper: ObjectMapper by lazy { createYamlMapper() }

        private fun createPlainMapper(): ObjectMapper = ObjectMapper().configure()

        /**
         * YAML output omits the "---" document start marker and native type ids.
         */
        private fun createYamlMapper(): ObjectMapper = ObjectMapper(
            jacksonYamlFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
        ).configure()

        /**
         * NON_DEFAULT drops properties that equal their defaults, so empty base URLs and null
         * profiles are not written.
         */
        private fun ObjectMapper.configure(): ObjectMapper = registerKotlinModule()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_DEFAULT)
            .apply {
                // With CUSTOM inclusion, Jackson compares each ConfigValue property value against
                // a WildcardKey and leaves it out when they are equal, that is, when the value is
                // null or a ConfigValueHolder.
                configOverride(ConfigValue::class.java)
                    .setIncludeAsProperty(
                        JsonInclude.Value.construct(
                            JsonInclude.Include.CUSTOM,
                            JsonInclude.Include.USE_DEFAULTS,
                            WildcardKey::class.java,
                            null,
                        )
                    )
            }

        /**
         * A null receiver yields Settings with no profiles and no base URLs.
         */
        fun Settings?.orDefault(): Settings = this ?: Settings()

        fun parseSerialized(serialized: String): Settings =
            wrapErrors("Failed to parse Arazzo config from serialized value") { parseYaml(serialized) }

        /**
         * Always uses the test lookup and the empty Settings as defaults.
         */
        fun fromRalraroConfig(config: RalraroConfig, file: File): Settings =
            SettingsLoader.forTest(config, file).load(file)

        fun fromWorkflowMap(map: Map<String, Any?>, file: File): Settings =
            wrapErrors("Failed to parse Arazzo config for workflow '${file.path}' from Ralraro config") {
                convertMap(map)
            }

        /**
         * Runs the block and then validates its result. ContractException, Jackson processing and
         * IllegalArgumentException failures are rethrown as a ContractException that carries the
         * message and keeps the original as its cause. Other exceptions pass through unchanged.
         */
        private fun wrapErrors(message: String, block: () -> Settings): Settings {
            return try {
                block().also { it.validate().throwOnFailure() }
            } catch (e: ContractException) {
                throw ContractException(message, exceptionCause = e)
            } catch (e: JsonProcessingException) {
                throw ContractException(message, exceptionCause = e)
            } catch (e: IllegalArgumentException) {
                throw ContractException(message, exceptionCause = e)
            }
        }

        private fun parseYaml(serialized: String): Settings =
            yamlMapper.readValue(serialized, Settings::class.java)

        /**
         * The copy switches to ALWAYS inclusion without altering the shared mapper. Explicit nulls
         * in the map therefore reach deserialisation, where Nulls.FAIL rejects them instead of
         * NON_DEFAULT silently dropping them.
         */
        private fun convertMap(map: Map<String, Any?>): Settings {
            val node = yamlMapper.copy()
                .setDefaultPropertyInclusion(JsonInclude.Include.ALWAYS)
                .valueToTree<JsonNode>(map)
            return yamlMapper.treeToValue(node, Settings::class.java)
        }
    }

    /**
     * Declared in the body, so it is not part of data class equality or copy. It is created on the
     * first validate or resolve call.
     */
    private val runner by lazy { ApiInformation(securityProfiles, vaultProfiles) }

    /**
     * Builds settings with only base URLs and no vault or security profiles.
     */
    constructor(baseUrls: Map<String, String>) : this(null, null, baseUrls)

    fun <T> withMappers(block: (jsonMapper: ObjectMapper, yamlMapper: ObjectMapper) -> T): T =
        block(plainMapper, yamlMapper)

    fun validate(): Result = runner.validate()
    /**
     * An empty base URL map counts as nothing, but a non-null profile collection counts even if it
     * is empty.
     */
    fun hasProfiles(): Boolean = vaultProfiles != null || securityProfiles != null || baseUrls.isNotEmpty()
    /**
     * Delegates to the lazily built ApiInformation, passing the scheme through as given, including
     * null.
     */
    fun resolve(requirement: SecurityRequirement, scheme: OpenAPISecurityScheme? = null): ResolvedValue = runner.resolve(requirement, scheme)
}
