/* A settings section holding named profiles; read from a map of profile name to profile. */
package io.ralraro.arazzo.internal.config.partial.section

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

data class ProfileSection<P> @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val profiles: Map<String, P>,
)
