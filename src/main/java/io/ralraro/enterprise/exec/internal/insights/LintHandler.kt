/*
 * Runs lint handling for a call inside withDeadline, forwarding the constructor's configuration
 * unchanged to handleLintRequest2, then sends the staged response.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.license.core.LicenseV3
import java.net.URI
import java.time.Clock

internal class LintHandler(
    private val settings: JwtStartupSettings?,
    private val loader: RepositoryConfigLoader,
    private val uris: List<URI>,
    private val names: List<String>,
    private val license: LicenseV3,
    private val options: ApiOptions,
    private val publisher: InsightsPublisher,
    private val clock: Clock,
) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // One BatchAwareCall is shared, so the response staged during handling is the one sent
        // afterwards.
        val call = BatchAwareCall(context.context)
        context.context.withDeadline {
            call.handleLintRequest2(settings, loader, uris, names, license, options, publisher, clock)
        }
        // Sits outside the withDeadline block, so it runs once lint handling has returned.
        call.sendStagedResponse()
    }
}
