/*
 * One part of an output as MutationVisitor reports it: its pattern, and whether it can be absent
 * (an optional key, a nullable value, or anything below one).
 */
package io.ralraro.arazzo.internal.mutation.visitor

import io.ralraro.core.pattern.Pattern

data class OutputField(val pattern: Pattern, val isOptional: Boolean)
