/*
 * What a repetition strategy does: count the items at a path against the required number, then
 * update the context. The helpers read the array at a path and confirm a value stored at it.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

interface StrategyBase {
    fun countAtLeast(name: BreadCrumb, value: Value, ctx: MatchContext, count: Int): ReturnValue<Boolean>

    fun resolveContext(name: BreadCrumb, value: Value, ctx: MatchContext): ReturnValue<MatchContext>

    fun resolveItems(path: BreadCrumb, ctx: MatchContext): ReturnValue<JSONArrayValue> = when (val found = ctx.valueAt(path)) {
        is HasValue -> (found.value.getOrNull() as? JSONArrayValue)?.let { HasValue(it) }
            ?: HasFailure("Expected an array at path $path", path)
        else -> (found as ReturnFailure).cast()
    }

    fun resolveValue(path: BreadCrumb, value: Value, ctx: MatchContext): ReturnValue<MatchContext> =
        if (ctx.valueAt(path).withDefault(null) { it.getOrNull() } == value) HasValue(ctx)
        else HasFailure("Couldn't store ${value.displayableValue()} at path $path", path)
}
