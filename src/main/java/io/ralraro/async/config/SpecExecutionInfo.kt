/*
 * Describes one spec to run: its resolved file, an optional port, the path as written in the
 * config, and whether it is observe-only. When it is built from ContractPathData,
 * supportingInterface becomes observeOnly.
 */
package io.ralraro.async.config

import io.ralraro.async.ExecutionMode
import io.ralraro.core.utilities.ContractPathData
import java.io.File

class SpecExecutionInfo(
    val file: File,
    val port: Int?,
    val filePathFromConfig: String,
    val observeOnly: Boolean,
) {
    companion object {
        /**
         * Gives no port and is not observe-only, with the file's own path used as the config path.
         */
        fun from(file: File): SpecExecutionInfo {
            return SpecExecutionInfo(file, null, file.path)
        }
    }

    constructor(file: File, port: Int?, filePathFromConfig: String) : this(file, port, filePathFromConfig, false)
    /**
     * resolveFile throws if the path is found neither on disk nor in the classpath.
     */
    constructor(contractPathData: ContractPathData) : this(
        resolveFile(contractPathData.path),
        contractPathData.port,
        contractPathData.specPathFromConfig(),
        contractPathData.supportingInterface,
    )

    /**
     * Observe-only specs always run in TEST mode, whatever the default mode is.
     */
    internal fun mockSpecificationMode(defaultMode: ExecutionMode): ExecutionMode {
        return if (observeOnly) ExecutionMode.TEST else defaultMode
    }
}
