/*
 * Enumerates the failure categories a MutationError can carry, from stale or invalid sources to
 * reference and serialization failures.
 */
package io.ralraro.studio.internal.core.studio.document.edit

enum class ErrorCode {
    CONFLICT,
    NOT_FOUND,
    STALE_SOURCE,
    INVALID_SOURCE,
    REFERENCE_CYCLE,
    EXECUTION_FAILED,
    UNSUPPORTED_SOURCE,
    UNRESOLVED_REFERENCE,
    SERIALIZATION_FAILED
}
