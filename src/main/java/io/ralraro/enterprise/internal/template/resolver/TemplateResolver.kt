/*
 * Names a resolver by id and maps an input string to a result or null.
 */
package io.ralraro.enterprise.internal.template.resolver

internal interface TemplateResolver {
    val id: String

    fun resolve(input: String): String?
}
