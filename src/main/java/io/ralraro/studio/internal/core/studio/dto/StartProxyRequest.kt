package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Request to start a proxy with its runtime options.
 *
 * @property targetBaseURL target backend URL to proxy
 * @property host local host interface to bind
 * @property port local port to bind
 * @property filter optional proxy filter expression
 * @property timeoutInMilliseconds optional proxy timeout in milliseconds
 * @property settings optional typed proxy settings payload
 */
@JsonIgnoreUnknownKeys
@Serializable
data class StartProxyRequest(
    @Serializable(with = ProxyFormValueSerializer::class)
    val targetBaseURL: String? = null,
    @Serializable(with = ProxyFormValueSerializer::class)
    val host: String? = null,
    @Serializable(with = ProxyFormValueSerializer::class)
    val port: String? = null,
    @Serializable(with = ProxyFormValueSerializer::class)
    val filter: String? = null,
    @Serializable(with = ProxyFormValueSerializer::class)
    val timeoutInMilliseconds: String? = null,
    val settings: ProxySettings? = null,
)
