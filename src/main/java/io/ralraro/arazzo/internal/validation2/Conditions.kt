/*
 * Tests whether a list of success criteria already checks named values against null.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.generation.OutputResolver
import io.ralraro.arazzo.internal.workflow.SuccessCriterion

/**
 * Looks up the two condition strings built from name, one for == null and one for != null.
 */
fun List<SuccessCriterion>.isNullCheck(name: String): Boolean =
    OutputResolver.containsCondition(this, "$name == null") ||
        OutputResolver.containsCondition(this, "$name != null")

/**
 * An empty names list yields false.
 */
fun List<SuccessCriterion>.anyNullCheck(vararg names: String): Boolean =
    names.any { name -> isNullCheck(name) }
