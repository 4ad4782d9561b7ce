/*
 * Jackson mixin whose JsonIgnore on the config getter drops that map from serialized output.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.annotation.JsonIgnore

internal abstract class OpenApiRunOptionsSerializationMixin {
    @get:JsonIgnore
    abstract val config: Map<String, Any?>
}
