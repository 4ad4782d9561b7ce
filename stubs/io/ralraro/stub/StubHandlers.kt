/* Stand-in for the outside library io.ralraro.stub (the parts a mock is built from): written from this project's
 * callers, called members only. A RequestHandler answers requests ahead of the contracts (say, the mock's own
 * endpoints); a stateful handler, made by the HttpStubHandlerFactory services on the class path, keeps the resources
 * the requests create; RalraroConfigSource reads the config a mock runs with. */
package io.ralraro.stub

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.LegacyHttpClient
import java.io.Closeable
import java.util.ServiceLoader

/** Answers the requests it knows, giving null for the rest. */
interface RequestHandler {
    val name: String
    fun handleRequest(httpRequest: HttpRequest): HttpStubResponse?
}

/** A running mock and a client pointed at it. */
interface ContractStub : Closeable {
    val client: LegacyHttpClient
    fun setExpectation(json: String)
}

interface HttpStubHandler {
    /** Answers from the features and the resources earlier requests created. */
    interface Stateful : HttpStubHandler {
        val features: List<Feature>
        fun stubResponseFor(request: HttpRequest, list: List<Feature> = features): StubbedResponseResult
    }
}

/** What a stateful handler is built from: the specifications, their external examples and the config file. */
data class HttpStubHandlerContext(
    val features: List<Feature>,
    val scenarioStubs: List<ScenarioStub> = emptyList(),
    val configFilePath: String? = null,
)

interface HttpStubHandlerFactory {
    fun stateful(context: HttpStubHandlerContext): HttpStubHandler.Stateful

    companion object {
        /** The stateful handler of the first factory on the class path; null when there is none. */
        fun loadStateful(context: HttpStubHandlerContext): HttpStubHandler.Stateful? =
            ServiceLoader.load(HttpStubHandlerFactory::class.java).firstOrNull()?.stateful(context)
    }
}

/** A config file to load; with no path, the config in use (or the default one when there is no file). */
class RalraroConfigSource private constructor(private val configFilePath: String?) {
    class Loaded(val config: RalraroConfig)

    fun load(): Loaded = Loaded(configFilePath?.let { loadRalraroConfigOrNull(it, false) } ?: loadRalraroConfigIfAvailableElseDefault())

    companion object {
        fun fromConfigFile(configFilePath: String?): RalraroConfigSource = RalraroConfigSource(configFilePath)
    }
}
