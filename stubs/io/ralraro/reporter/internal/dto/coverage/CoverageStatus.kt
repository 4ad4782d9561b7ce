/* Stand-in for the outside library io.ralraro.reporter (internal.dto.coverage): written from this project's callers, called members only.
 * Coverage of an observed interaction against its specification. */
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus(val value: String) { COVERED("Covered"), MISSING_IN_SPEC("Missing in Spec") }
