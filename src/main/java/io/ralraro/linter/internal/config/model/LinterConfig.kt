/*
 * A linter config file's profiles by name. Without a requested name the only profile is taken, or
 * else the one named default; a config without profiles gives the default settings.
 */
package io.ralraro.linter.internal.config.model

data class LinterConfig(val profiles: Map<String, RuleSettings>) {
    fun profileName(requested: String?): String {
        if (requested != null) {
            require(profiles.isEmpty() && requested == DEFAULT_PROFILE || requested in profiles) {
                "Profile '$requested' is not defined in the config."
            }
            return requested
        }
        return profiles.keys.singleOrNull() ?: DEFAULT_PROFILE.takeIf { profiles.isEmpty() || it in profiles }
            ?: throw IllegalArgumentException("The config defines several profiles (${profiles.keys.joinToString()}); select one with --profile.")
    }

    fun settings(profileName: String): RuleSettings = profiles[profileName] ?: RuleSettings()

    companion object {
        const val DEFAULT_PROFILE = "default"
    }
}
