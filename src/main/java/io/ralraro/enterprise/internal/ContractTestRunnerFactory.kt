/*
 * A protocol's contract-test plug-in for the test and run-suite commands and the JUnit entry: it
 * says which contracts it accepts, runs its test command with the merged arguments and builds a
 * runner for JUnit.
 */
package io.ralraro.enterprise.internal

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.test.RalraroContractTestRunner

interface ContractTestRunnerFactory : ContractPathSelector {
    // explicitPaths is true when the paths came from the command line rather than the config.
    fun areValidContracts(paths: List<ContractPathData>, explicitPaths: Boolean): Boolean = anyMatches(paths, explicitPaths)

    // The contract paths go first, then the arguments no runner claimed.
    fun mergeArguments(contractPaths: List<String>, otherArguments: List<String>): List<String> = contractPaths + otherArguments

    fun runContractTests(arguments: List<String>): ExitCode

    fun createTestRunner(): RalraroContractTestRunner
}
