/*
 * Small helpers for the workflow code. They convert string maps and Ralraro values into plain
 * Kotlin maps, lists and scalars, recognise "$" runtime expressions, and tag results with
 * breadcrumbs so that a failing criterion names its step and workflow.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.core.Result
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal val verbose = Verbose(ConsolePrinter)

internal fun String.toStringValue(): Value = StringValue(this)

internal fun Map<String, String>.toJsonValue(): Value {
    return JSONObjectValue(this.mapValues { (_, value) -> value.toStringValue() })
}

internal fun Map<String, Value>.toNativeMap(): Map<String, Any> {
    return this.mapValues { (_, value) -> value.toNative() }
}

internal fun Map<String, OutputValue>.toExpressionMap(): Map<String, ArazzoExpression> {
    return this.mapValues { (_, value) -> value.asArazzoExpression() }
}

/**
 * Recurses through objects and arrays. A scalar with a null native value falls back to its string
 * literal, so the result is never null.
 */
internal fun Value.toNative(): Any {
    return when (this) {
        is JSONObjectValue -> jsonObject.toNativeMap()
        is JSONArrayValue -> list.map { it.toNative() }
        is ScalarValue -> nativeValue ?: toStringLiteral()
        else -> toStringLiteral()
    }
}

internal fun String.removeQuotes(): String = removeSurrounding("\"", "\"")
internal fun String.removeBraces(): String = removeSurrounding("{", "}")

/**
 * Braces are removed only as a matching pair. So "{$inputs.id}" and "$inputs.id" both count as
 * expressions, but "{$inputs.id" does not, because its leading brace stays.
 */
internal fun String.isDollarExpression(): Boolean = removeBraces().startsWith("$")

/**
 * Example: "{$steps.login}" becomes "steps.login".
 */
internal fun String.stripDollarPrefix(): String = removeBraces().removePrefix("$")

// Evaluates each criterion, tags its result with the step and logs failures before transforming it
internal fun <T> List<SuccessCriterion>.executeSteps(
    step: Step2,
    parameters: Map<String, Any?>,
    transform: (SuccessCriterion, Result) -> T
): List<T> {
    // A failure does not stop the loop, so there is one output per criterion, in the same order.
    return map { criterion ->
        val result = criterion.evaluate(parameters).addStepCrumb(step)
        if (result is Result.Failure) {
            consoleDebug(result.reportString())
        }
        transform(criterion, result)
    }
}

internal fun Result.addWorkflowCrumb(workflow: Workflow): Result {
    return breadCrumb(workflow.workflowId).breadCrumb("WORKFLOW")
}

internal fun Result.addStepCrumb(step: Step2): Result {
    return breadCrumb(step.stepId).breadCrumb("STEP")
}
