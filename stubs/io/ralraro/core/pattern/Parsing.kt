/* Stand-in for the outside library io.ralraro.core (pattern: parsing text into Values): written from this project's
 * callers, called members only. JSON and YAML are read by Jackson; parse errors become ContractExceptions. */
package io.ralraro.core.pattern

import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.core.utilities.strictJsonMapper
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

private val lenientJsonMapper: ObjectMapper = JsonMapper.builder().enable(
    JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES,
    JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
).build()

private val yamlReader: ObjectMapper = YAMLMapper()

private fun read(mapper: ObjectMapper, content: String, what: String): Value = try {
    mapper.readValue(content, Any::class.java).toValue()
} catch (e: Exception) {
    throw ContractException("Could not parse $what: ${e.message}", exceptionCause = e)
}

/** Any JSON value, read leniently (comments, single quotes, unquoted keys and trailing commas are accepted). */
fun parsedJsonValue(content: String): Value = read(lenientJsonMapper, content, "JSON")

/** A JSON object or array. */
fun parsedJSON(content: String): Value = parsedJsonValue(content).also {
    if (it !is JSONObjectValue && it !is JSONArrayValue) throw ContractException("Expected a JSON object or array, got: $content")
}

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJsonValue(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, got: $content")

/** A JSON number, boolean or null as such; any other text as a string. */
fun parsedScalarValue(content: String?): Value {
    val text = content ?: return NullValue
    if (text.trim() == "null") return NullValue
    return runCatching { strictJsonMapper.readValue(text, Any::class.java) }.getOrNull()
        ?.takeIf { it is Number || it is Boolean }?.toValue() ?: StringValue(text)
}

/** A JSON or YAML file (by its extension) as a Value. */
fun readValue(file: File): Value {
    val yaml = file.extension.lowercase() in setOf("yaml", "yml")
    return read(if (yaml) yamlReader else lenientJsonMapper, file.readText(), "${if (yaml) "YAML" else "JSON"} file ${file.path}")
}
