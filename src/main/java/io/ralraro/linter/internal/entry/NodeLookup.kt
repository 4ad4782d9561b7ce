/*
 * Selects the model's parameters that belong to one operation's path and method.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.lint.LintContext

// A parameter without a method applies to every method of its path.
internal fun findNodes(context: LintContext, operation: OperationEntry): List<ParameterEntry> {
    // Paths must match exactly, model order is kept, and no match gives an empty list.
    return context.model.parameters.filter { p ->
        p.path == operation.path && (p.method == null || p.method == operation.method)
    }
}
