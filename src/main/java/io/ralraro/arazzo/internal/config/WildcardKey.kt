/*
 * Custom inclusion filter that omits null values and ConfigValueHolder instances from ConfigValue
 * properties.
 */
package io.ralraro.arazzo.internal.config

internal class WildcardKey
{
    override fun hashCode(): Int = 0

    override fun equals(other: Any?): Boolean =
        other == null || other is ConfigValue.ConfigValueHolder<*>
}
