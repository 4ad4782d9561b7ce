/*
 * A config value: ConfigValueHolder carries the built-in default (left out when settings are
 * written, see WildcardKey), ConfigValueUnset carries a value given in the config.
 */
package io.ralraro.arazzo.internal.config

sealed interface ConfigValue<out T> {
    fun value(): T

    data class ConfigValueHolder<out T>(val default: T) : ConfigValue<T> {
        override fun value(): T = default
    }

    data class ConfigValueUnset<out T>(val value: T) : ConfigValue<T> {
        override fun value(): T = value
    }
}
