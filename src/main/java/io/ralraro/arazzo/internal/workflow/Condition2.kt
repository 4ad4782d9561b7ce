/*
 * What a mock example may answer for a step: a single choice (ConditionKindB), or the choices for a
 * step that succeeds (values) together with those a failing step may also take (additionalValues).
 */
package io.ralraro.arazzo.internal.workflow

sealed interface Condition2 {
    data class ConditionKindA<V>(val values: List<V>, val additionalValues: List<V> = emptyList()) : Condition2
    data class ConditionKindB<V>(val value: V) : Condition2
}
