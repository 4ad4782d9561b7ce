/* Stand-in for the outside library io.ralraro.core.config.v3.components.runOptions: written from this project's callers,
 * called members only. The kinds of run options and the option maps read from components.runOptions. */
package io.ralraro.core.config.v3.components.runOptions

/** The `type` of a protocol's run options. */
enum class RunOptionType(val value: String) {
    MOCK("mock"),
    STATEFUL_MOCK("stateful-mock"),
}

/** The options of one specification in a protocol's `specs` list. */
interface IRunOptionSpecification {
    val config: Map<String, Any?>
}

/** The `graphql` run options of a GraphQL SDL mock. */
data class GraphQLSdlMockConfig(val config: Map<String, Any?>)
