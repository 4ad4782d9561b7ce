/* Listener for arazzo contract-test runs: one record per executed step, then the end of the run. */
package io.ralraro.arazzo.external

interface WorkFlowTestHook {
    fun onExecute(record: HookTestRecord)
    fun onEnd() {}
}
