/*
 * Pairs a named example with the workflow step it belongs to, one variant per protocol, each
 * carrying that protocol's own kind of mock data.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.mock.ScenarioStub

/**
 * The type parameter ties each variant to its matching step type, so a variant can only hold a
 * step of its own protocol.
 */
sealed interface StepExample<out Step : Step2> {
    val name: String
    val step: Step

    data class HttpExample(
        override val name: String,
        val mockData: ScenarioStub,
        override val step: HttpStep
    ) : StepExample<HttpStep>

    data class AsyncExample(
        override val name: String,
        val mockData: ExternalisedExample,
        override val step: AsyncStep
    ) : StepExample<AsyncStep>

    /**
     * Fully qualified because this ExternalisedExample differs from the imported async one of the
     * same name.
     */
    data class GrpcExample(
        override val name: String,
        val mockData: io.ralraro.grpc.example.ExternalisedExample,
        override val step: GrpcStep
    ) : StepExample<GrpcStep>

    /**
     * Unlike the other variants, one GraphQL example holds a list of stubs.
     */
    data class GraphQLExample(
        override val name: String,
        val mockData: List<ScenarioStub>,
        override val step: GraphQLStep
    ) : StepExample<GraphQLStep>
}
