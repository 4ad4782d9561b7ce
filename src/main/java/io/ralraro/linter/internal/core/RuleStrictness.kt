/*
 * How strict a config profile is, least strict first. Each rule derives its default severity from
 * it; the profile's own rule settings override that default.
 */
package io.ralraro.linter.internal.core

enum class RuleStrictness { STARTER, LENIENT, RECOMMENDED, COMPLETE }
