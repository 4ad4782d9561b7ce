/*
 * Declares what a step runner supplies: running or evaluating a step against an EvaluationContext,
 * preparing a new context, verifying, and checking conditions, responses, outputs and results,
 * each yielding a ralraro Result.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

interface StepExecutor {
    val runtime: Step2

    fun execute(context: EvaluationContext): io.ralraro.core.Result
    fun evaluate(context: EvaluationContext): io.ralraro.core.Result

    /**
     * By default this wraps the executor itself in a StepPreparation as HasValue, so it reports no
     * failure unless overridden.
     */
    fun toReturnValue(context: EvaluationContext): ReturnValue<StepPreparation> = HasValue(StepPreparation(this))
    fun prepare(context: EvaluationContext): EvaluationContext
    fun verify(context: EvaluationContext): io.ralraro.core.Result

    fun assertCondition(context: EvaluationContext): io.ralraro.core.Result
    fun matchResponse(context: EvaluationContext): io.ralraro.core.Result
    fun resolveOutputs(context: EvaluationContext): io.ralraro.core.Result
    fun compareResult(context: EvaluationContext): io.ralraro.core.Result
}
