/* Stand-in for the outside library io.ralraro.reporter (model): written from this project's callers, called members only.
 * Verdict of one test or mock interaction in a report. */
package io.ralraro.reporter.model

enum class TestResult { Success, Failed, Error, NotCovered, MissingInSpec }
