/*
 * The API a step calls, read from one source description of the Arazzo document: an OpenAPI,
 * AsyncAPI, Protobuf or GraphQL specification, named as the document names it. The specification
 * is read on first use and kept. StepLoader makes one for each source description (an Arazzo
 * source holds workflows, not operations, and gets none); a step picks its own with
 * ApiStepObject.resolveApiData.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import java.io.File
import java.net.URI

sealed class ApiBuilder<S, O>(val apiName: String, val specPath: String, val settings: ArazzoSettings) {
    private val spec: S by lazy { readSpec() }

    fun loadSpec(): S = spec

    protected abstract fun readSpec(): S

    // Whether a step that names no source description can be one of this API's steps.
    abstract fun accepts(step: ApiStepObject): Boolean

    // The API as the given step uses it; most APIs are the same for all their steps.
    open fun forStep(step: ApiStepObject): ApiBuilder<S, O> = this

    // The base URL of the API: the one the settings give for the source description, else the given default.
    // The servers of the API as (url, description): the settings' base URL for it, else those its
    // specification declares (an OpenAPI servers list or an AsyncAPI servers map); none for others.
    val servers: List<Pair<String, String?>> by lazy {
        settings.baseUrls[apiName]?.let { return@lazy listOf(it to null) }
        val declared = runCatching { yamlMapper.readTree(File(specPath)).path("servers") }.getOrNull() ?: return@lazy emptyList()
        val entries = if (declared.isArray) declared.toList() else declared.properties().map { it.value }
        entries.mapNotNull { server ->
            val url = server.path("url").asText(server.path("host").asText("")).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            url to server.path("description").textValue()
        }
    }

    protected fun baseUrlOr(default: () -> String?): String =
        settings.baseUrls[apiName] ?: default() ?: throw ContractException("No base URL for source description '$apiName': add one to the settings' baseUrls")

    object StepLoader {
        fun load(file: File, arazzoObject: ArazzoObject, settings: ArazzoSettings): List<ApiBuilder<*, *>> =
            arazzoObject.sourceDescriptions.mapNotNull { source ->
                val path = resolvePath(file, source.url)
                when (source.type) {
                    SourceDescriptionType.OpenApi -> OpenApiData(source.name, path, settings)
                    SourceDescriptionType.AsyncApi -> AsyncApiData(source.name, path, settings)
                    SourceDescriptionType.Protobuf -> RpcApiData(source.name, path, settings)
                    SourceDescriptionType.Graphql -> GraphQLApiData(source.name, path, settings)
                    SourceDescriptionType.Arazzo -> null
                }
            }

        // A relative url is taken from the Arazzo file's folder.
        private fun resolvePath(file: File, url: String): String = try {
            val uri = URI(url)
            if (uri.scheme != null && uri.scheme != "file") url
            else File(file.canonicalFile.parentFile.toURI().resolve(uri)).path
        } catch (e: Exception) {
            File(file.canonicalFile.parentFile, url).path
        }
    }
}
