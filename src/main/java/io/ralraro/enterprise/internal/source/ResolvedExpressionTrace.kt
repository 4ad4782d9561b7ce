/*
 * Pairs the InterpolationSource an expression selected with the value it resolved to.
 */
package io.ralraro.enterprise.internal.source

data class ResolvedExpressionTrace<out N>(val source: InterpolationSource, val value: N,)
