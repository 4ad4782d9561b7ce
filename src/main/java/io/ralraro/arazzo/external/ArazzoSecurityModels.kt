/*
 * Result types of discoverArazzoSecurityMechanisms: the security mechanisms the workflow's APIs
 * use with one usage per API, the servers of each source API, and the schemes bound to each step.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.oauth.OAuth2GrantType

/**
 * The full discovery answer: the settings it ran with, the mechanisms found, the server choices
 * per source API and the per-step binding context.
 */
data class ArazzoSecurityDiscoveryResponse(
    val settings: ArazzoSettings,
    val mechanisms: List<ArazzoSecurityMechanism>,
    val sourceServers: List<ArazzoSourceServers>,
    val bindingContext: ArazzoBindingContext,
)

/**
 * With only an id and a label given, a mechanism is supported and has no usages, because supported
 * defaults to true and usages to an empty list.
 */
data class ArazzoSecurityMechanism(
    val id: String,
    val label: String,
    val supported: Boolean = true,
    val usages: List<ArazzoSecurityUsage> = emptyList(),
)

/**
 * Only description and source are required; parameter name, location, token URLs and the OpenID
 * Connect URL stay null unless the API supplies them, and recommendedJwtBearer defaults to false.
 */
data class ArazzoSecurityUsage(
    val description: String,
    val parameterName: String? = null,
    val location: String? = null,
    val source: String,
    val defaultTokenUrl: String? = null,
    val flowTokenUrls: Map<OAuth2GrantType, String>? = null,
    val openIdConnectUrl: String? = null,
    val recommendedJwtBearer: Boolean = false,
)

data class ArazzoSourceServers(val apiName: String, val servers: List<ArazzoServerOption>)

data class ArazzoServerOption(val url: String, val description: String? = null)

data class ArazzoBindingContext(val workflows: List<ArazzoBindingWorkflow>)

data class ArazzoBindingWorkflow(val workflowId: String, val steps: List<ArazzoBindingStep>)

data class ArazzoBindingStep(val stepId: String, val apiName: String?, val schemes: List<ArazzoBindingScheme>)

data class ArazzoBindingScheme(val name: String, val scopes: List<String>)
