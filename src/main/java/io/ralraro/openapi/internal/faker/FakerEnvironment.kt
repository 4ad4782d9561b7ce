/*
 * Holds the names of the environment flags that configure alias loading and turn faker generation
 * on or off.
 */
package io.ralraro.openapi.internal.faker

object FakerEnvironment {
    const val aliasesEnvName = "RALRARO_FAKER_ALIASES"
    const val enableEnvName = "RALRARO_ENABLE_FAKER"
}
