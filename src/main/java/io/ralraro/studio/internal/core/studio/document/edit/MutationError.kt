/*
 * Pairs an ErrorCode category with a readable message describing why a mutation failed.
 */
package io.ralraro.studio.internal.core.studio.document.edit

data class MutationError(val code: ErrorCode, val message: String)
