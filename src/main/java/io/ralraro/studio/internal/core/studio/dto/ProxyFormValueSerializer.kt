/*
 * Deserializes a nullable string field from JSON by rewriting the primitive element as a string
 * before decoding.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

// Accepts any primitive form value (number, boolean, string) and reads it as a string.
internal object ProxyFormValueSerializer : JsonTransformingSerializer<String?>(String.serializer().nullable) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Objects and arrays become JsonNull, so the field reads as null instead of failing.
        val primitive = element as? JsonPrimitive ?: return JsonNull
        if (primitive is JsonNull) return JsonNull
        // Rewrapping the content as a string means 5, true and "5" decode as "5", "true" and "5".
        return JsonPrimitive(primitive.content)
    }
}
