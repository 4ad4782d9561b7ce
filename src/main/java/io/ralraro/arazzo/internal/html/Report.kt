/*
 * The page settings of the HTML report: title, logo and its alternative text, and heading.
 */
package io.ralraro.arazzo.internal.html

data class Report(
    val title: String,
    val logo: String,
    val logoAltText: String,
    val heading: String,
) {
    fun toMap(): Map<String, Any> = mapOf("title" to title, "logo" to logo, "logoAltText" to logoAltText, "heading" to heading)
}
