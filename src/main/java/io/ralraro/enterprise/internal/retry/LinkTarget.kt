/*
 * Describes what a link retry should send: either a request generated from a monitor scenario and
 * aimed at a link's URL, or an existing request sent again unchanged. Both variants expose the
 * test scenario, the request and a "METHOD path" key, which LinkRetrier puts in its max-retries
 * message.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.HttpRequest
import io.ralraro.core.Scenario

sealed interface LinkTarget {
    val key: String
    val scenario: Scenario
    fun request(): HttpRequest

    data class MonitorLink(
        private val testScenario: Scenario,
        private val monitorScenario: Scenario,
        private val link: Link
    ) : LinkTarget {
        override val scenario: Scenario get() = testScenario
        val monitorScenarioRef: Scenario get() = monitorScenario
        val linkValue: Link get() = link

        // The monitor scenario's request, pointed at the link's URL.
        private val generatedRequest: HttpRequest by lazy {
            monitorScenario.generateHttpRequest().updatePath(link.urlPath())
        }

        /**
         * Returns the same lazily generated request on every call, so retries resend one request
         * instead of generating a new one each time.
         */
        override fun request(): HttpRequest = generatedRequest

        /**
         * For method GET and URL "/jobs/7" the key is "GET /jobs/7"; a null method leaves a
         * leading space.
         */
        override val key: String by lazy {
            "${generatedRequest.method ?: ""} ${link.urlPath()}"
        }
    }

    data class ReuseRequest(
        private val testScenario: Scenario,
        private val request: HttpRequest
    ) : LinkTarget {
        override val scenario: Scenario get() = testScenario
        override fun request(): HttpRequest = request
        val requestRef: HttpRequest get() = request

        /**
         * Computed once at construction, unlike MonitorLink's lazy key.
         */
        override val key: String = "${request.method ?: ""} ${request.path ?: ""}"
    }

    data class Link(
        private val url: String,
        private val rel: String? = null,
        private val title: String? = null
    ) {
        fun urlPath(): String = url
        val urlString: String get() = url
        val relValue: String? get() = rel
        val titleValue: String? get() = title
    }
}
