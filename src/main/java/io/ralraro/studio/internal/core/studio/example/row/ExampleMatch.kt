/*
 * The example that an OpenAPI example row matched: its name and, for an external example, its file.
 */
package io.ralraro.studio.internal.core.studio.example.row

data class ExampleMatch(val name: String, val file: String? = null)
