/*
 * A protocol's plug-in for the backward-compatibility-check command: it runs its check with the
 * shared options and says which contract paths it can check.
 */
package io.ralraro.enterprise.internal

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.utilities.ContractPathData

interface CompatibilityCheck : ContractPathSelector {
    fun runCheck(options: BackwardCompatibilityCheckOptions): ExitCode

    fun isValidContractPath(specification: ContractPathData, isPositional: Boolean): Boolean = matches(specification, isPositional)

    fun areValidContractPaths(paths: List<ContractPathData>, isPositional: Boolean): Boolean =
        paths.any { isValidContractPath(it, isPositional) }
}
