/*
 * Asks a criterion for the constraints a value generated from this pattern must meet, rather than
 * checking actual values.
 */
package io.ralraro.arazzo.internal.criteria.evaluation.request

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaInput
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class PatternRequest(val pattern: Pattern, val resolver: Resolver) : CriteriaInput()
