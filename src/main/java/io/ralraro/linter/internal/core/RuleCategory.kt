/*
 * The scope a rule belongs to in the catalogue (C or R).
 */
package io.ralraro.linter.internal.core

enum class RuleCategory { C, R }
