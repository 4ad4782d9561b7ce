/*
 * Loads the Settings for a workflow file from two injected sources: a per-file spec config lookup
 * and a fallback raw map. A spec section wins outright. Otherwise a non-empty legacy config map
 * from the lookup, or else the fallback map, is converted and kept only if it defines any profile
 * or base URL. Companion factories bind both sources to the test or stub lookup of a
 * RalraroConfig, or to nothing at all.
 */
package io.ralraro.arazzo.internal.config

import io.ralraro.arazzo.internal.config.profiles.model.SecurityRequirement
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.reporter.model.SpecType
import java.io.File

class SettingsLoader(
    private val configLoader: (File) -> RalraroSpecConfig?,
    private val fallbackLoader: (File) -> Map<String, Any?>?
) {
    fun load(file: File, defaults: Settings = Settings()): Settings {
        val sectionConfig = configLoader(file)
        // Returns as soon as a spec section exists, even if it defines no profiles.
        sectionConfig?.spec?.let { return Settings.fromWorkflowMap(it.config, file) }

        // If the converted settings have no vault, security or base URL entries, the caller's
        // defaults are returned instead.
        val legacy = (sectionConfig?.config?.takeIf { it.isNotEmpty() } ?: fallbackLoader(file))
            ?.let { Settings.fromWorkflowMap(it, file) }
            ?.takeIf { it.hasProfiles() }

        return legacy ?: defaults
    }

    companion object {
        fun forTest(config: RalraroConfig, file: File): SettingsLoader {
            // The legacy map is captured once for the factory's file, so the fallback ignores
            // whatever file is later passed to load.
            val legacyConfig = config.testConfigFor(file, SpecType.ARAZZO)?.config
                ?.takeIf { it.isNotEmpty() }

            return SettingsLoader(
                configLoader = { testFile -> config.testConfigFor(testFile, SpecType.ARAZZO) },
                fallbackLoader = { legacyConfig },
            )
        }

        fun forStub(config: RalraroConfig, file: File): SettingsLoader {
            val legacyConfig = config.stubConfigFor(file, SpecType.ARAZZO)?.config
                ?.takeIf { it.isNotEmpty() }

            return SettingsLoader(
                configLoader = { stubFile -> config.stubConfigFor(stubFile, SpecType.ARAZZO) },
                fallbackLoader = { legacyConfig },
            )
        }

        fun forMode(config: RalraroConfig, file: File, mode: RunMode): SettingsLoader = when (mode) {
            RunMode.TEST -> forTest(config, file)
            RunMode.MOCK -> forStub(config, file)
            // UNKNOWN falls back to the test configuration.
            RunMode.UNKNOWN -> forTest(config, file)
        }

        /**
         * The profiles a step uses: those named after its source description, else after its
         * workflow, else the profiles named "default"; none when the settings have no such profile.
         */
        fun load(step: Step2, workflow: Workflow): SecurityRequirement {
            val names = listOfNotNull((step as? Step)?.apiData?.apiName, workflow.workflowId, "default")
            fun pick(profiles: Set<String>): String? = names.firstOrNull { it in profiles }
            return SecurityRequirement(
                securityProfile = pick(workflow.settings.securityProfiles?.profiles?.keys.orEmpty()),
                vaultProfile = pick(workflow.settings.vaultProfiles?.profiles?.keys.orEmpty()),
            )
        }

        /**
         * Both sources yield null, so load always returns the defaults it is given.
         */
        fun createDefault(): SettingsLoader = SettingsLoader(
            configLoader = { null },
            fallbackLoader = { null },
        )
    }
}
