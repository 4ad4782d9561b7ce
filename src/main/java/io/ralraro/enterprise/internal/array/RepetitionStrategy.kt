/*
 * Defines the two ways a repetition count is checked against array items, and how the match
 * context is updated afterwards. ANY counts every item resolved at the path, while EACH counts
 * only items equal to the expected value. Both then store a value at the path and resolve it
 * through resolveValue. parse maps a strategy name to an entry.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

enum class RepetitionStrategy(val value: String): StrategyBase {
    ANY("any") {
        // ANY stores this wildcard at the path in place of the concrete value it was given.
        private val wildCardValue: StringValue = StringValue("*")
        override fun countAtLeast(name: BreadCrumb, value: Value, ctx: MatchContext, count: Int): ReturnValue<Boolean> {
            return when (val items = resolveItems(name, ctx)) {
                is HasValue -> HasValue(items.value.list.size >= count)
                is HasFailure, is HasException -> (items as ReturnFailure).cast()
            }
        }

        override fun resolveContext(name: BreadCrumb, value: Value, ctx: MatchContext): ReturnValue<MatchContext> {
            return resolveValue(name, wildCardValue, ctx.withValueAt(name, wildCardValue))
        }
    },
    EACH("each") {
        override fun countAtLeast(name: BreadCrumb, value: Value, ctx: MatchContext, count: Int): ReturnValue<Boolean> {
            return when (val items = resolveItems(name, ctx)) {
                is HasValue -> {
                    // Comparison uses Value equality. With count 2 and items [a, b, a] checked
                    // against a, two items remain and the check passes.
                    val filteredItems = items.value.list.filter {
                        it == value
                    }

                    HasValue(filteredItems.size >= count)
                }
                is HasFailure, is HasException -> (items as ReturnFailure).cast()
            }
        }

        override fun resolveContext(name: BreadCrumb, value: Value, ctx: MatchContext): ReturnValue<MatchContext> {
            return resolveValue(name, value, ctx.withValueAt(name, value))
        }
    };

    companion object {
        fun parse(name: String): ReturnValue<RepetitionStrategy> {
            // Names match without regard to case, so Any and EACH parse, while any other name
            // returns a failure.
            val value = entries.find { it.value.equals(name, ignoreCase = true) }
            return value?.let { HasValue(value) } ?: HasFailure("Invalid RepetitionStrategy '${name}' must be one of any, each")
        }
    }
}
