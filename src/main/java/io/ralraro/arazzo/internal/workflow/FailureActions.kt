/*
 * Lowers the retry count of one named failure action and returns a new onFailure list, rejecting
 * actions of the wrong type or actions missing from the list.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.pattern.ContractException

const val TYPE_STEP = "STEP"

fun decrementFailureAction(name: String, failureActions: List<OnFailureAction>, action: Action): List<OnFailureAction> {
    if (action !is OnFailureAction) {
        throw ContractException("Action is not a failure action", name)
    }

    if (failureActions.none { it.name == action.name }) {
        throw ContractException("Failure Action with name '${action.name}' not found", name)
    }

    // The new count comes from the passed action, not from the list entry, and every entry with
    // that name is replaced.
    val updatedFailureAction = action.copy(retryCount = action.retryCount - 1)
    return failureActions.map { if (it.name == action.name) updatedFailureAction else it }
}
