/*
 * Holds the settings for starting a proxy and builds them from a start request. Any field the
 * request leaves out gets a default.
 */
package io.ralraro.studio.internal.core.studio.proxy

import io.ralraro.proxy.FileWriter
import io.ralraro.proxy.RealFileWriter
import io.ralraro.studio.internal.core.studio.dto.ProxySettings
import io.ralraro.studio.internal.core.studio.dto.StartProxyRequest
import io.ralraro.studio.internal.core.studio.util.ProxyStartResult
import java.io.File

data class ProxyConfig(
    val host: String,
    val port: Int,
    val targetBaseURL: String,
    val outputDir: FileWriter,
    val filter: String = "",
    val timeoutInMilliseconds: Long = 6000L,
    val settings: ProxySettings? = null
) {
    companion object {
        /**
         * Returns a failure only when targetBaseURL is missing, and every other field falls back
         * to a default.
         */
        fun create(request: StartProxyRequest, baseDir: File, fallbackPort: String?): Result<ProxyConfig> {
            val host = request.host ?: "0.0.0.0"
            // A port that is absent or not a number, such as "abc", falls back to the port
            // resolved from fallbackPort.
            val port = request.port?.toIntOrNull() ?: ProxyStartResult.resolvePort(fallbackPort)
            val targetBaseURL = request.targetBaseURL
                ?: return Result.failure(IllegalArgumentException("Missing targetBaseURL"))
            // The canonical path is used, so a relative or dotted baseDir names a single real
            // directory for the files the proxy writes.
            val outputDir: FileWriter = RealFileWriter(baseDir.canonicalPath)
            val filter = request.filter ?: ""
            // A timeout that is absent or not numeric, such as "5s", becomes 6000 milliseconds,
            // the same as the constructor default.
            val timeout = request.timeoutInMilliseconds?.toLongOrNull() ?: 6000L
            return Result.success(
                ProxyConfig(
                    host = host,
                    port = port,
                    targetBaseURL = targetBaseURL,
                    outputDir = outputDir,
                    filter = filter,
                    timeoutInMilliseconds = timeout,
                    settings = request.settings
                )
            )
        }
    }
}
