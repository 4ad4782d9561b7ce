/*
 * How MutationVisitor reports the parts of an output: FLATTEN lists every part, the whole value
 * first and then each field and list item below it, each under its own path.
 */
package io.ralraro.arazzo.internal.mutation.visitor

enum class MergeMode {
    FLATTEN
}
