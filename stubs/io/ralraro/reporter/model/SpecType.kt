/* Stand-in for the outside library io.ralraro.reporter (model): written from this project's callers, called members only.
 * Kind of API specification, with the name reports use for it. */
package io.ralraro.reporter.model

enum class SpecType(val value: String) { ARAZZO("arazzo"), ASYNCAPI("asyncapi"), GRAPHQL("graphql"), OPENAPI("openapi") }
