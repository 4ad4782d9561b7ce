/*
 * Runs after a specification's static examples are loaded and finds competing examples: two or
 * more examples with the same request (method, path, query parameters and body), so a mock cannot
 * tell which one should answer. With strictDuplicateCheck the load fails with every group listed;
 * otherwise each group is logged as a warning.
 */
package io.ralraro.openapi.internal.validation.examples.hooks

import io.ralraro.core.Feature
import io.ralraro.core.lifecycle.AfterLoadingStaticExamples
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub

class CompetingExamplesHook(private val strictDuplicateCheck: Boolean) : AfterLoadingStaticExamples {
    override fun call(feature: Feature, examples: List<ScenarioStub>) {
        val groups = examples.groupBy { stub ->
            with(stub.request) { listOf(method?.uppercase(), path, queryParams.paramPairs.toSet(), body, formFields) }
        }.values.filter { it.size > 1 }
        if (groups.isEmpty()) return
        val report = groups.joinToString(System.lineSeparator()) { group ->
            val request = group.first().request
            "${request.method} ${request.path} is answered by competing examples: ${group.joinToString { it.nameOrFileName ?: "<unnamed>" }}"
        }
        if (strictDuplicateCheck) throw ContractException("ERROR: Competing examples in ${feature.path}:${System.lineSeparator()}$report")
        logger.log("WARNING: Competing examples in ${feature.path}:${System.lineSeparator()}$report")
    }
}
