/*
 * The kind of node a schema-level rule checks.
 */
package io.ralraro.linter.internal.core

enum class RuleTarget { SCHEMA }
