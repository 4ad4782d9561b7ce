/*
 * An AsyncAPI source description. A step names an operation by operationId (the operation's name)
 * or by operationPath ("/operations/<name>"); toOperation gives it as an OperationDTO. The protocol
 * and host are those of the first server of the step operation's channel, unless the settings give a
 * base URL (host) for the source; createApi connects a broker client there.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.runner.TimeoutConfig
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.RalraroProtocol
import java.io.File

data class AsyncProtocolSettings(val protocol: AsyncProtocol) {
    fun defaultProtocol(): RalraroProtocol = protocol.licensed
}

data class AsyncApiKind(val protocol: AsyncProtocol, val host: String) {
    fun protocolSettings(): AsyncProtocolSettings = AsyncProtocolSettings(protocol)
}

class AsyncApiData(apiName: String, specPath: String, settings: ArazzoSettings) : ApiBuilder<AsyncSpecification, OperationDTO>(apiName, specPath, settings) {
    override fun readSpec(): AsyncSpecification {
        val file = File(specPath)
        if (!file.isFile) throw ContractException("AsyncAPI source description '$apiName' ($specPath) does not exist")
        return AsyncSpecification.create(SpecExecutionInfo(file, null, file.path, false), ExecutionMode.TEST)
    }

    override fun accepts(step: ApiStepObject): Boolean = step is AsyncApiStepObject

    fun settings(): AsyncSpecification = loadSpec()

    // The protocol and host of the first server of the step operation's channel (else of the first
    // operation's channel that has one), or of the settings' base URL for the source.
    fun parameterKind(step: AsyncStep? = null): AsyncApiKind {
        val channels = listOfNotNull(step?.let { toOperation(it).exchange.channelName }) + loadSpec().operations().map { it.spec.channelName }
        val server = channels.firstNotNullOfOrNull { loadSpec().serversFor(it).firstOrNull() }
        val configured = settings.baseUrls[apiName]
        val protocol = configured?.substringBefore("://", "")?.takeIf { it.isNotEmpty() } ?: server?.protocol
            ?: throw ContractException("AsyncAPI source description '$apiName' declares no server and the settings give no base URL")
        val host = configured?.substringAfter("://") ?: server?.host ?: ""
        return AsyncApiKind(AsyncProtocol.from(protocol), host)
    }

    fun toOperation(step: AsyncStep): OperationDTO {
        val name = step.operationId ?: step.channelPath?.removePrefix("#")?.removePrefix("/operations/")
            ?: throw ContractException("Step ${step.stepId} names no operationId or operationPath")
        val operation = loadSpec().operations().firstOrNull { it.name == name }
            ?: throw ContractException("Operation '$name' not found in source description '$apiName' ($specPath)")
        return OperationDTO.of(operation)
    }

    fun createApi(operation: OperationDTO, kind: AsyncApiKind): AsyncScenarioAPI {
        val spec = loadSpec()
        val client = AsyncClient.create(
            kind.protocol.value, kind.host, ExecutionMode.TEST, spec.resolver, true, TimeoutConfig(), AsyncExternalConfig(),
            loadRalraroConfigIfAvailableElseDefault(), spec,
        )
        return AsyncScenarioAPI(client, kind.host, operation, spec.file())
    }
}
