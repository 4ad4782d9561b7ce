/* Stand-in for the outside library io.ralraro.core.fuzzy (splitting names into words for fuzzy matching): written from
 * this project's callers, called members only. The standard tokenizer splits on anything that is not a letter or a
 * digit, between a lower-case letter and an upper-case one ("userId" gives user, id), and between letters and digits;
 * tokens are lower-case. */
package io.ralraro.core.fuzzy

interface StringTokenizer {
    fun tokenize(text: String): List<String>

    class StandardTokenizer : StringTokenizer {
        override fun tokenize(text: String): List<String> =
            text.split(Regex("[^A-Za-z0-9]+")).flatMap { part ->
                part.split(Regex("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])"))
            }.filter { it.isNotEmpty() }.map { it.lowercase() }
    }
}
