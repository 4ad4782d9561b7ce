/*
 * Normalises runtime expression references by dropping a leading dollar sign and rewriting bare
 * steps, inputs and outputs paths into paths scoped to a workflow. It also recognises input
 * references written either bare or under a workflow.
 */
package io.ralraro.arazzo.internal.expression

internal object ExpressionPaths {
    fun stripDollarPrefix(reference: String): String = reference.removePrefix("$")

    // Scopes step, input and output references to the given workflow, keeping any "#/" fragment.
    fun qualifyReference(reference: String, workflowId: String): String {
        val value = stripDollarPrefix(reference)
        // The fragment is split off first so only the path part is tested. For example,
        // "$steps.login.outputs.token#/id" with workflow "w1" becomes
        // "workflows.w1.steps.login.outputs.token#/id".
        val fragmentStart = value.indexOf("#/")
        val fragment = if (fragmentStart >= 0) value.substring(fragmentStart) else ""
        val path = if (fragmentStart >= 0) value.substring(0, fragmentStart) else value
        val qualified = when {
            // The prefix must be the whole word or be followed by a dot, so "stepsX" is returned
            // unchanged.
            path == "steps" || path.startsWith("steps.") -> "workflows.$workflowId.$path$fragment"
            path == "inputs" || path.startsWith("inputs.") -> "workflows.$workflowId.$path$fragment"
            path == "outputs" || path.startsWith("outputs.") -> "workflows.$workflowId.$path$fragment"
            else -> value
        }
        return qualified
    }

    fun isInputsReference(reference: String): Boolean {
        val value = stripDollarPrefix(reference)
        // Matches "inputs", "inputs.user" and "workflows.w1.inputs.user". The workflow id segment
        // may not contain a dot.
        return value.matches(Regex("^(?:inputs|workflows\\.[^.]+\\.inputs)(?:\\..+)?$"))
    }
}

// The path with a key added: "a".appendKey("b") gives "a.b", and "".appendKey("b") gives "b".
fun String.appendKey(key: String): String = if (isEmpty()) key else "$this.$key"

// A path or runtime expression in one canonical form, without braces or "$": "{$a.b[0]}" gives "a.b[0]".
fun String.normalize(): String = PathSegment2.canonicalize(trim().removeSurrounding("{", "}").trim().removePrefix("$"))
