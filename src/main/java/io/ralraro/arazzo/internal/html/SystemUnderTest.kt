/*
 * Describes one system under test and flattens its fields into a string-keyed map for the report
 * template.
 */
package io.ralraro.arazzo.internal.html

data class SystemUnderTest(
    val name: String,
    val protocol: String,
    val source: String,
    val url: String
) {
    fun toMap(): Map<String, Any> =
        mapOf("name" to name, "protocol" to protocol, "source" to source, "url" to url)
}
