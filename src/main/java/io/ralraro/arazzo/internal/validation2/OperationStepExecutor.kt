/*
 * Checks an async step of a workflow against the AsyncAPI operation it names, without sending or
 * receiving anything: the operation exists; the step passes no parameters but message headers;
 * a send step's payload fits the operation's message and a receive step's correlation id resolves;
 * criteria, actions and outputs fit the {message: {header, payload}} envelope of the message the
 * step gets (the reply of a send operation, if it has one; the operation's own message otherwise).
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.messageEnvelopePattern
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure

internal class OperationStepExecutor(
    private val step: AsyncStep,
    config: CriteriaContext = CriteriaContext(),
) : StepExecutor {
    override val runtime: AsyncStep get() = step

    private val operation: OperationDTO by lazy { step.apiData.toOperation(step) }
    private val message = ResponseEnvelopeChecks(step, null, config, "async message") {
        val received = if (step.action == StepObjectAction.Receive) operation else operation.oppositeDTO ?: operation
        messageEnvelopePattern(received, step.resolver) to step.resolver
    }

    override fun evaluate(context: EvaluationContext): Result =
        runCatching { operation; Result.Success() as Result }.getOrElse { it.toFailure() }.breadCrumb("OPERATION")

    override fun execute(context: EvaluationContext): Result = Result.fromResults(step.parameters.map { parameter ->
        if (parameter.location == ParameterLocation.HEADER) resolves { ExpressionEvaluator().evaluate(parameter.value.toValue(), context::lookup) }
        else Result.Failure("Invalid parameter location '${parameter.location.name.lowercase()}' for an async step").breadCrumb(parameter.name)
    }).breadCrumb("PARAMETERS")

    override fun verify(context: EvaluationContext): Result {
        val known = runCatching { operation }.getOrElse { return Result.Success() }
        val payload = step.requestBody?.resolvePayload()
        return when {
            step.action == StepObjectAction.Receive && payload != null -> Result.Failure("A receive step sends no payload")
            step.action == StepObjectAction.Receive -> step.correlationId?.let { id -> resolves { ExpressionEvaluator().evaluate(id.toValue(), context::lookup) }.breadCrumb("CORRELATION-ID") } ?: Result.Success()
            payload == null -> Result.Failure("Expected a payload for operation '${known.name}'")
            else -> context.validatePayload(payload, known.payloadPattern)
        }.breadCrumb("PAYLOAD").breadCrumb("REQUEST_BODY")
    }

    override fun assertCondition(context: EvaluationContext): Result = ifOperation { message.successCriteria(context) }

    override fun matchResponse(context: EvaluationContext): Result = message.actions(step.onSuccess, "ON-SUCCESS", context)

    override fun resolveOutputs(context: EvaluationContext): Result = message.actions(step.onFailure, "ON-FAILURE", context)

    override fun compareResult(context: EvaluationContext): Result = ifOperation { message.outputs() }

    override fun prepare(context: EvaluationContext): EvaluationContext = message.prepare(context)

    private fun ifOperation(check: () -> Result): Result = if (runCatching { operation }.isSuccess) check() else Result.Success()

    private fun resolves(block: () -> Any?): Result = runCatching { block(); Result.Success() as Result }.getOrElse { it.toFailure() }
}
