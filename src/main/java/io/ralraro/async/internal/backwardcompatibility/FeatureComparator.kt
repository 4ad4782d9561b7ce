/*
 * Checks whether a new async feature stays backward compatible with an old one by comparing them
 * operation by operation. Each old operation, in order, is paired with at most one new operation:
 * first by the same name, otherwise by the same channel, action and reply channel. A matched new
 * operation is removed from the pool so that it cannot be paired twice. An old operation with no
 * partner produces a removal Failure. A paired operation produces either the merged failures from
 * compareWith or a Success. New operations left unpaired produce no result, so adding operations
 * never fails the check.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.internal.feature.AsyncFeature
import io.ralraro.async.internal.operation.OperationScenarioDetails
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.core.Result.Failure
import io.ralraro.core.Result.Success
import io.ralraro.core.Results

object FeatureComparator {
    fun compareFeatures(
        oldFeature: AsyncFeature,
        newFeature: AsyncFeature,
    ): Results {
        val oldOperationComparisons: List<ExchangeBuilder> = oldFeature.operations.map { it.toExchangeBuilder() }
        // Kept mutable because findAndRemoveMatch takes each match out of this list.
        val newOperationComparisons: MutableList<ExchangeBuilder> =
            newFeature.operations.map { it.toExchangeBuilder() }.toMutableList()

        // Matching is greedy in old-operation order. If old "a" on channel c finds no name match,
        // it takes new "b" on c by endpoint, and a later old "b" then has no name match left and
        // is reported as removed.
        val comparisonPairs: List<Pair<ExchangeBuilder, ExchangeBuilder?>> =
            oldOperationComparisons.map { oldOperation ->
                val newOperation =
                    findAndRemoveMatch(newOperationComparisons) { hasSameOperationName(oldOperation, it) }
                        ?: findAndRemoveMatch(newOperationComparisons) { isSameEndpointInverse(oldOperation, it) }
                oldOperation to newOperation
            }

        val results =
            comparisonPairs.map { (oldOperation, newOperation) ->
                if (newOperation == null) {
                    // The breadcrumb and scenario come entirely from the old operation, because no
                    // new operation exists to describe.
                    Failure(
                        "Removing the operation '${oldOperation.getOperation().getName()}' is not backwards compatible",
                        breadCrumb = "operations.${oldOperation.getOperation().getName()}",
                    ).updateScenario(
                        OperationScenarioDetails(
                            oldOperation.getSpecification(),
                            oldOperation.getOperation().getName(),
                            oldOperation.getOperation().getAction().name,
                            oldOperation.getOperation().getChannel()
                        )
                    )
                } else {
                    // Only Failure results are kept, so an empty list after filtering becomes a
                    // Success.
                    val result =
                        oldOperation.compareWith(newOperation, oldFeature.resolver, newFeature.resolver)
                            .filterIsInstance<Failure>()
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                // The scenario mixes sources: the specification is taken from the
                                // old operation, while the name, action and channel come from the
                                // new one.
                                Failure.fromFailures(it).updateScenario(
                                    OperationScenarioDetails(
                                        oldOperation.getSpecification(),
                                        newOperation.getOperation().getName(),
                                        newOperation.getOperation().getAction().name,
                                        newOperation.getOperation().getChannel()
                                    )
                                )
                            } ?: Success()
                    result
                }
            }

        return Results(results)
    }

    private fun isSameEndpoint(
        oldOperation: ExchangeBuilder,
        newOperation: ExchangeBuilder,
    ): Boolean {
        // Reply channels are compared through safe calls, so two operations without replies match,
        // but one with a reply and one without do not.
        return oldOperation.getOperation().getChannel() == newOperation.getOperation().getChannel() &&
            oldOperation.getOperation().getAction() == newOperation.getOperation().getAction() &&
            (oldOperation.getReply()?.getChannel() == newOperation.getReply()?.getChannel())
    }

    /**
     * Swaps its arguments before delegating, so the candidate from the new list is passed as the
     * first argument to isSameEndpoint.
     */
    private fun isSameEndpointInverse(
        newOperation: ExchangeBuilder,
        oldOperation: ExchangeBuilder,
    ): Boolean {
        return isSameEndpoint(oldOperation, newOperation)
    }

    private fun findAndRemoveMatch(
        candidates: MutableList<ExchangeBuilder>,
        predicate: (ExchangeBuilder) -> Boolean,
    ): ExchangeBuilder? {
        // Only the first candidate in list order is taken, even if several satisfy the predicate.
        val match = candidates.find(predicate)
        match?.let(candidates::remove)
        return match
    }

    private fun hasSameOperationName(
        oldOperation: ExchangeBuilder,
        newOperation: ExchangeBuilder,
    ): Boolean {
        return newOperation.getOperation().getName() == oldOperation.getOperation().getName()
    }
}
