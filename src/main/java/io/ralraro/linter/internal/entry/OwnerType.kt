/*
 * Gives ParameterEntry.ownerType its two values, PATH_ITEM and OPERATION.
 */
package io.ralraro.linter.internal.entry

internal enum class OwnerType {
    PATH_ITEM,
    OPERATION,
}
