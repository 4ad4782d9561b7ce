/* Basic auth credentials of a security profile; values set here win over the other's on merge. */
package io.ralraro.arazzo.internal.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.oauth.SecretValueSource

data class BasicPartial(
    @JsonProperty("username") val username: SecretValueSource? = null,
    @JsonProperty("password") val password: SecretValueSource? = null,
) {
    fun merge(other: BasicPartial): BasicPartial = BasicPartial(username ?: other.username, password ?: other.password)
}
