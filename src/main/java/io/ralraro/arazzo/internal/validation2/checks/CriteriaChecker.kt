/*
 * The request-side checks of a GraphQL step against its operation read from the schema: the
 * variables the step passes (declared by the operation, every required one given, their runtime
 * expressions resolvable), the query document (valid against the schema) and the request
 * extensions (their runtime expressions resolvable).
 */
package io.ralraro.arazzo.internal.validation2.checks

import graphql.language.NonNullType
import graphql.language.OperationDefinition
import graphql.validation.Validator
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject
import io.ralraro.arazzo.internal.validation2.EvaluationContext
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.value.Value
import java.util.Locale

/**
 * Holds one step and its parsed operation. Its three checks are independent, and each returns its
 * own breadcrumbed Result.
 */
internal class CriteriaChecker(private val step: GraphQLStep, private val operation: ArazzoGraphQLOperation) {
    fun check(context: EvaluationContext): Result {
        // When no operation definition matches, declared is empty, so every parameter the step
        // passes is reported as undeclared.
        val declared = definition()?.variableDefinitions.orEmpty().associateBy { it.name }
        val given = step.parameters.map { it.name }.toSet()
        val passed = step.parameters.map { parameter ->
            if (parameter.name !in declared) {
                Result.Failure("Variable '${parameter.name}' is not declared by the operation of step ${step.stepId}")
            } else {
                resolves(parameter.value.toValue(), context)
            }.breadCrumb(parameter.name)
        }
        // A variable is required when its type is non-null and it has no default: "$id: ID!" is
        // required, but "$n: Int! = 10" is not.
        val missing = declared.values.filter { it.type is NonNullType && it.defaultValue == null && it.name !in given }.map {
            Result.Failure("Required variable '${it.name}' is not given").breadCrumb(it.name)
        }
        return Result.fromResults(passed + missing).breadCrumb("PARAMETERS")
    }

    fun checkDefinition(): Result {
        // Validates the parsed document against the schema held in resolver3; each validation
        // error becomes its own failure.
        val errors = Validator().validateDocument(operation.resolver3, operation.parsedDocument, Locale.ENGLISH)
        val results = errors.map { Result.Failure(it.description ?: it.message) }
        return Result.fromResults(results).breadCrumb("QUERY").breadCrumb("REQUEST_BODY")
    }

    fun checkOperation(graphqlOperation: GraphQLOperationObject, context: EvaluationContext): Result {
        val extensions = graphqlOperation.requestExtensions.orEmpty().map { (name, value) ->
            resolves(value.toValue(), context).breadCrumb(name)
        }
        // The extensions selector is only checked for whether its path resolves to a pattern in
        // the context; without a selector, no result is added.
        val selector = listOfNotNull(graphqlOperation.extensionsSelector?.let { selector ->
            runCatching { context.resolvePattern(selector.context.expression); Result.Success() as Result }.getOrElse { it.toFailure() }
                .breadCrumb("extensionsSelector")
        })
        return Result.fromResults(extensions + selector).breadCrumb("EXTENSIONS").breadCrumb("REQUEST_BODY")
    }

    /**
     * Without an operationName, this takes the document's first operation definition; otherwise it
     * takes the one with that name.
     */
    private fun definition(): OperationDefinition? = operation.parsedDocument.getDefinitionsOfType(OperationDefinition::class.java)
        .firstOrNull { operation.operationName == null || it.name == operation.operationName }

    // Every runtime expression in the value leads to something in the context.
    private fun resolves(value: Value, context: EvaluationContext): Result = runCatching {
        // The evaluated value is discarded; only whether evaluation throws decides the result.
        ExpressionEvaluator().evaluate(value, context::lookup)
        Result.Success() as Result
    }.getOrElse { it.toFailure() }
}
