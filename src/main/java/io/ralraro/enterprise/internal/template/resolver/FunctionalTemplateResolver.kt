/*
 * Wraps a lambda as a TemplateResolver, and resolve returns the lambda's result unchanged, null
 * included.
 */
package io.ralraro.enterprise.internal.template.resolver

internal class FunctionalTemplateResolver(override val id: String = "functional", private val function: (String) -> String?): TemplateResolver {
    override fun resolve(input: String): String? {
        return function(input)
    }
}
