/*
 * What loaded a linter config: the command line or the lint server.
 */
package io.ralraro.linter.internal.config.context

enum class ConfigInvocation { CLI, LINT_SERVER }
