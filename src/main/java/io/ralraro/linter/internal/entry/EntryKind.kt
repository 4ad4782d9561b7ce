/*
 * Two values for OperationEntry.kind, whose constructor defaults to PATH.
 */
package io.ralraro.linter.internal.entry

internal enum class EntryKind {
    PATH,
    WEBHOOK,
}
