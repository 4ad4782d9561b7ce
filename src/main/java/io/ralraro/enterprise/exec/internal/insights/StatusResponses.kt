/*
 * Builds the service's status payloads: readiness, an operational summary and an insights-queue
 * breakdown. It draws on a request token, an InsightsQueueSnapshot, the license and cached config
 * metadata. licenseStatus classifies the license against a clock and feeds both readinessStatus
 * and operationalStatus, while isReadyForTraffic supplies the token and queue half of the
 * operational verdict. insightsStatus and configMetadata map snapshot data into response objects
 * and pass every repository URL through canonicalUrlOrSelf. A Clock parameter sets the current
 * instant and defaults to the system UTC clock.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.enterprise.exec.linter.dto.ConfigMetadataResponse
import io.ralraro.enterprise.exec.linter.dto.InsightsQueueStatusResponse
import io.ralraro.enterprise.exec.linter.dto.InsightsStatusResponse
import io.ralraro.enterprise.exec.linter.dto.LicenseStatusResponse
import io.ralraro.enterprise.exec.linter.dto.OperationalStatusResponse
import io.ralraro.enterprise.exec.linter.dto.ReadinessStatusResponse
import io.ralraro.enterprise.exec.linter.dto.SafeStatusFailureResponse
import io.ralraro.enterprise.exec.linter.dto.UnpublishedRequestResponse
import io.ralraro.enterprise.exec.linter.dto.UnpublishedSpecificationResponse
import io.ralraro.license.core.LicenseV3
import java.time.Clock
import java.time.Duration
import java.util.Locale

/**
 * Compares now with the end date and with a ten-minute window before it. With an end of 12:00,
 * 11:49 is VALID, 11:55 is EXPIRING and 12:01 is EXPIRED. Exactly 11:50 and exactly 12:00 also
 * come out EXPIRING, because neither isAfter nor isBefore holds at those instants.
 */
fun licenseStatus(license: LicenseV3, clock: Clock): TokenValidity {
    val now = clock.instant()
    return when {
        now.isAfter(license.endDate) -> TokenValidity.EXPIRED
        now.isBefore(license.endDate.minus(expiringWindow)) -> TokenValidity.VALID
        else -> TokenValidity.EXPIRING
    }
}

fun readinessStatus(
    requestToken: RequestToken,
    queue: InsightsQueueSnapshot,
    license: LicenseV3,
    clock: Clock = Clock.systemUTC(),
): ReadinessStatusResponse {
    // Collects every reason that applies rather than stopping at the first, in a fixed order of
    // shutdown, license, then queue admission. A consumed token during an expiring license yields
    // both SHUTTING_DOWN and LICENSE_EXPIRING.
    val reasons = buildList {
        if (requestToken.isConsumed()) add("SHUTTING_DOWN")
        when (licenseStatus(license, clock)) {
            TokenValidity.EXPIRING -> add("LICENSE_EXPIRING")
            TokenValidity.EXPIRED -> add("LICENSE_EXPIRED")
            TokenValidity.VALID -> Unit
        }
        if (queue.admissionPausedForCapacity) add("INSIGHTS_QUEUE_ADMISSION_PAUSED")
    }
    // The ready response is built without a reasons argument; reasons are passed only in the
    // not_ready case.
    return if (reasons.isEmpty()) ReadinessStatusResponse("ready")
    else ReadinessStatusResponse("not_ready", reasons)
}

fun operationalStatus(
    requestToken: RequestToken,
    queue: InsightsQueueSnapshot,
    cachedConfigs: List<CachedConfigMetadata>,
    license: LicenseV3,
    clock: Clock = Clock.systemUTC(),
): OperationalStatusResponse {
    val licenseStatus = licenseStatus(license, clock)
    // Applies the same rule as readinessStatus but reports no reasons. Any license state other
    // than VALID, including EXPIRING, makes the status not_ready, and so does a consumed token or
    // paused queue admission.
    val ready = licenseStatus == TokenValidity.VALID && isReadyForTraffic(requestToken, queue)
    return OperationalStatusResponse(
        status = if (ready) "ready" else "not_ready",
        version = VersionInfo.version,
        tokenId = requestToken.id.toString(),
        tokenExpiresAt = requestToken.createdAt.toString(),
        license = LicenseStatusResponse(license.endDate.toString(), licenseStatus.name.lowercase()),
        insights = insightsStatus(queue),
        configs = cachedConfigs.map(::configMetadata),
    )
}

/**
 * Checks only the token and queue conditions; operationalStatus combines it with the license
 * check.
 */
fun isReadyForTraffic(requestToken: RequestToken, queue: InsightsQueueSnapshot): Boolean =
    !requestToken.isConsumed() && !queue.admissionPausedForCapacity

/**
 * Every unpublished request is listed with all of its specifications, rejected ones included. A
 * specification's lastFailure appears only when both its failure time and its reason are set.
 */
fun insightsStatus(queue: InsightsQueueSnapshot): InsightsStatusResponse {
    val occupiedPercent = (queue.capacityBytes - queue.occupiedBytes).toDouble() / queue.capacityBytes * 100.0
    return InsightsStatusResponse(
        state = queue.state,
        queue = InsightsQueueStatusResponse(
            capacityInMb = queue.capacityBytes.toDouble() / 1024 / 1024,
            capacityThreshold = "%.2f%%".format(Locale.ROOT, queue.capacityThresholdPercent.toDouble()),
            freeCapacity = "%.2f%%".format(Locale.ROOT, occupiedPercent),
            reportCount = queue.unpublishedReports.sumOf { request -> request.specifications.count { it.state != ReportDeliveryState.REJECTED }.toLong() },
            admissionPaused = queue.admissionPausedForCapacity,
        ),
        lastDeliveredAt = queue.lastSuccessfulDeliveryAt?.toString(),
        publishedReportCount = queue.publishedReportCount,
        rejectedReportCount = queue.unpublishedReports.sumOf { request -> request.specifications.count { it.state == ReportDeliveryState.REJECTED }.toLong() },
        publishedBatchCount = queue.publishedBatchCount,
        unpublishedReports = queue.unpublishedReports.map { request ->
            UnpublishedRequestResponse(
                requestId = request.requestId,
                repoUrl = canonicalUrlOrSelf(request.repoUrl),
                buildId = request.buildId,
                specifications = request.specifications.map { specification ->
                    UnpublishedSpecificationResponse(
                        specId = specification.specId,
                        state = specification.state.statusLabel(),
                        attempts = specification.attemptCount,
                        lastFailure = specification.lastFailureAt?.let { failedAt ->
                            specification.lastFailureReason?.let { SafeStatusFailureResponse(failedAt.toString(), it) }
                        },
                    )
                },
            )
        },
    )
}

/**
 * The when is an exhaustive expression over ReportDeliveryState, so a new state stops compiling
 * until it is given a label here.
 */
private fun ReportDeliveryState.statusLabel(): String =
    when (this) {
        ReportDeliveryState.PENDING -> "pending"
        ReportDeliveryState.RETRYING -> "retrying"
        ReportDeliveryState.BLOCKED -> "blocked"
        ReportDeliveryState.REJECTED -> "rejected"
    }

/**
 * As with unpublished specifications, lastRefreshFailure is filled only when both the failure time
 * and the message exist.
 */
private fun configMetadata(cached: CachedConfigMetadata): ConfigMetadataResponse =
    ConfigMetadataResponse(
        repoUrl = canonicalUrlOrSelf(cached.repoUrl),
        branch = cached.branch,
        commitSha = cached.commitSha,
        configPath = cached.configPath,
        stale = cached.stale,
        lastRefreshFailure = cached.lastRefreshFailureAt?.let { failedAt ->
            cached.lastRefreshFailure?.let { SafeStatusFailureResponse(failedAt.toString(), it) }
        },
    )

/**
 * Any exception from canonicalisation is swallowed and the original string is returned unchanged,
 * so one bad stored URL cannot fail the whole status response.
 */
private fun canonicalUrlOrSelf(url: String): String =
    runCatching { url.canonicalRepositoryUrl() }.getOrDefault(url)

// A license within this window of its end date is reported as expiring.
private val expiringWindow: Duration = Duration.ofMinutes(10)
