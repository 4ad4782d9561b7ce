/* Stand-in for the outside library io.ralraro.core.examples.server: written from this project's callers, called
 * members only. Picks the scenarios an example command works on. filterName and filterNotName are comma-separated
 * texts that the scenario's "METHOD /path -> status" description must contain (any of them) or must not contain;
 * filterIgnore lists path globs ("*" any characters) whose operations are left out. */
package io.ralraro.core.examples.server

import io.ralraro.core.Scenario

class ScenarioFilter(filterName: String? = null, filterNotName: String? = null, filterIgnore: String? = null) {
    private val names = parts(filterName)
    private val notNames = parts(filterNotName)
    private val ignored = parts(filterIgnore).map { glob -> Regex(glob.split("*").joinToString(".*") { Regex.escape(it) }) }

    fun matches(scenario: Scenario): Boolean {
        val description = "${scenario.method} ${scenario.path} -> ${scenario.status}"
        return (names.isEmpty() || names.any { it in description }) && notNames.none { it in description } &&
            ignored.none { it.matches(scenario.path) }
    }

    fun filter(scenarios: List<Scenario>): List<Scenario> = scenarios.filter(::matches)

    private fun parts(text: String?): List<String> = text.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
