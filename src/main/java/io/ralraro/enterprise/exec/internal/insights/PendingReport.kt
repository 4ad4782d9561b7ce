/*
 * A queued or rejected Insights batch as the publisher lists it: the request, its repository and
 * build, and one delivery status per specification.
 */
package io.ralraro.enterprise.exec.internal.insights

internal typealias PendingReport = InsightsRequestStatus
