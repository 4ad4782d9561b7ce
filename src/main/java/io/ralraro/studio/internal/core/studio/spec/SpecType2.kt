/*
 * The kinds of specification the studio works with, each named in its lower-case form.
 */
package io.ralraro.studio.internal.core.studio.spec

enum class SpecType2 {
    OPENAPI, ASYNCAPI, ARAZZO;

    fun typeName(): String = name.lowercase()
}
