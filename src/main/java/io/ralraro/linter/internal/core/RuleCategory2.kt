/*
 * The part of an API description a rule looks at.
 */
package io.ralraro.linter.internal.core

enum class RuleCategory2 { OPERATIONS, SECURITY, METADATA }
