/* Stand-in for the outside library io.ralraro.core (reading an OpenAPI specification into a Feature): written from this
 * project's callers, called members only. swagger-parser reads the file (YAML or JSON, Swagger 2, OpenAPI 3.0 and
 * 3.1); each operation's responses become scenarios, components/schemas become the named patterns "(Name)" of the
 * resolver and a $ref becomes a DeferredPattern. Named examples become the feature's examples. schemaToPattern reads
 * one schema the same way (Arazzo workflow inputs). */
package io.ralraro.core

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.SubSchemaCompositePattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

private val contractExtensions = setOf("yaml", "yml", "json")

/** True for a path whose extension is one of a specification file's (yaml, yml, json). */
fun String.isContractFile(): Boolean = File(this).extension.lowercase() in contractExtensions

/** Reads an OpenAPI file into a Feature. Errors the parser reports fail it, unless lenient, where they are logged. */
fun parseContractFileToFeature(file: File, lenient: Boolean = false): Feature {
    if (!file.isFile) throw ContractException("Specification file ${file.path} does not exist")
    val result = OpenAPIParser().readLocation(file.canonicalPath, null, ParseOptions().apply { isResolve = true })
    val messages = result.messages.orEmpty()
    val openApi = result.openAPI ?: throw ContractException("Could not parse ${file.path}: ${messages.joinToString("; ")}")
    if (messages.isNotEmpty()) {
        if (!lenient) throw ContractException("The specification ${file.path} has errors:\n${messages.joinToString("\n")}")
        messages.forEach { logger.log("WARNING: ${file.path}: $it") }
    }
    return OpenApiToFeature(openApi, file, lenient).feature()
}

/** The pattern of one JSON schema, read as an OpenAPI schema is; a $ref stands for the named pattern "(Name)". */
fun schemaToPattern(schema: Schema<*>, typeAlias: String? = null): Pattern =
    OpenApiToFeature(OpenAPI(), File(""), true).toPattern(schema, typeAlias)

private class OpenApiToFeature(private val openApi: OpenAPI, private val file: File, private val lenient: Boolean) {
    private val components = openApi.components
    private val resolver = Resolver(newPatterns = components?.schemas.orEmpty().map { (name, schema) ->
        "($name)" to toPattern(schema, "($name)")
    }.toMap())

    fun feature(): Feature {
        val scenariosAndStubs = openApi.paths.orEmpty().flatMap { (path, pathItem) ->
            pathItem.readOperationsMap().flatMap { (method, operation) ->
                try {
                    operationScenarios(path, method.name, pathItem.parameters.orEmpty(), operation)
                } catch (e: ContractException) {
                    if (!lenient) throw ContractException("${method.name} $path: ${e.report()}", exceptionCause = e)
                    logger.log("WARNING: skipping ${method.name} $path: ${e.report()}")
                    emptyList()
                }
            }
        }
        return Feature(
            scenarios = scenariosAndStubs.map { it.first },
            name = openApi.info?.title ?: file.nameWithoutExtension,
            path = file.path,
            specification = file.canonicalPath,
            externalReferenceFiles = externalReferences(),
            inlineNamedStubs = scenariosAndStubs.flatMap { it.second },
        )
    }

    /** The files that $refs point at, found in the raw document. */
    private fun externalReferences(): List<String> {
        val refs = mutableSetOf<String>()
        fun walk(node: JsonNode) {
            node.get("\$ref")?.takeIf { it.isTextual }?.asText()?.substringBefore('#')?.takeIf { it.isNotBlank() && !it.contains("://") }?.let {
                refs.add(File(file.canonicalFile.parentFile, it).canonicalPath)
            }
            node.elements().forEach(::walk)
        }
        runCatching { walk(YAMLMapper().readTree(file)) }
        return refs.toList()
    }

    private fun operationScenarios(path: String, method: String, pathParameters: List<Parameter>, operation: Operation): List<Pair<Scenario, List<NamedStub>>> {
        val parameters = (pathParameters.map(::resolve) + operation.parameters.orEmpty().map(::resolve))
            .associateBy { it.`in` to it.name }.values.toList()
        val ofKind = { kind: String -> parameters.filter { it.`in` == kind } }
        val pathPattern = HttpPathPattern(path.split("/").filter { it.isNotEmpty() }.map { segment ->
            val name = Regex("""^\{(.+)}$""").matchEntire(segment)?.groupValues?.get(1)
            if (name == null) URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
            else URLPathSegmentPattern(ofKind("path").firstOrNull { it.name == name }?.schema?.let { toPattern(it) } ?: StringPattern(), name)
        }, path)
        val queryPattern = HttpQueryParamPattern(ofKind("query").associate { parameter ->
            val pattern = toPattern(parameter.schema ?: StringSchema())
            val itemPattern = (pattern as? ListPattern)?.pattern
            keyOf(parameter.name, parameter.required == true) to (itemPattern?.let { QueryParameterArrayPattern(listOf(it), parameter.name) } ?: QueryParameterScalarPattern(pattern))
        })
        val ignoredHeaders = setOf("content-type", "accept", "authorization")
        val headers = ofKind("header").filter { it.name.lowercase() !in ignoredHeaders }
            .associate { keyOf(it.name, it.required == true) to toPattern(it.schema ?: StringSchema()) }
        val requestBody = operation.requestBody?.let { body -> body.`$ref`?.let { components?.requestBodies?.get(it.substringAfterLast('/')) } ?: body }
        val requestMedia: List<Pair<String?, MediaType?>> = requestBody?.content?.entries?.map { it.key to it.value }?.ifEmpty { null } ?: listOf(null to null)
        val security = securitySchemes(operation)
        val metadata = OperationMetadata(operation.operationId, operation.summary, operation.tags.orEmpty())

        val responses = operation.responses.orEmpty().mapNotNull { (code, response) ->
            val status = if (code == "default") HttpResponsePattern.DEFAULT_RESPONSE_STATUS else code.toIntOrNull() ?: return@mapNotNull null
            status to (response.`$ref`?.let { components?.responses?.get(it.substringAfterLast('/')) } ?: response)
        }
        return requestMedia.flatMap { (requestType, requestMediaType) ->
            val body = bodyPattern(requestType, requestMediaType)
            val requestPattern = HttpRequestPattern(
                headersPattern = HttpHeadersPattern(headers, requestType),
                httpPathPattern = pathPattern,
                httpQueryParamPattern = queryPattern,
                method = method,
                body = if (requestType == null || isForm(requestType) || requestBody?.required == true) body
                else OptionalBodyPattern(AnyPattern(listOf(NoBodyPattern, body))),
                formFieldsPattern = if (requestType == "application/x-www-form-urlencoded") formFields(requestMediaType) else emptyMap(),
                multiPartFormDataPattern = if (requestType?.startsWith("multipart/") == true) formFields(requestMediaType) else emptyMap(),
                securitySchemes = security,
            )
            responses.flatMap { (status, response) ->
                val responseHeaders = response.headers.orEmpty().mapNotNull { (name, header) ->
                    val resolved = header.`$ref`?.let { components?.headers?.get(it.substringAfterLast('/')) } ?: header
                    if (name.lowercase() == "content-type") null else keyOf(name, resolved.required == true) to toPattern(resolved.schema ?: StringSchema())
                }.toMap()
                val responseMedia: List<Pair<String?, MediaType?>> = response.content?.entries?.map { it.key to it.value }?.ifEmpty { null } ?: listOf(null to null)
                responseMedia.map { (responseType, responseMediaType) ->
                    val responsePattern = HttpResponsePattern(HttpHeadersPattern(responseHeaders, responseType), status, bodyPattern(responseType, responseMediaType))
                    val name = listOfNotNull(operation.summary ?: "$method $path", response.description?.let { "Response: $it" }).joinToString(". ")
                    val stubs = runCatching { examples(parameters, requestType, requestMediaType, requestPattern, status, responseType, responseMediaType, response) }
                        .getOrElse { logger.log("WARNING: examples of $method $path ($status) skipped: ${it.message}"); emptyList() }
                    Scenario(name, requestPattern, responsePattern, resolver, operationMetadata = metadata,
                        examples = stubs.map { ExampleRow(it.name, it.stub) }) to stubs
                }
            }
        }
    }

    /** One stub per example name that the response declares; the request takes the values of the same name where they exist. */
    private fun examples(
        parameters: List<Parameter>, requestType: String?, requestMedia: MediaType?, requestPattern: HttpRequestPattern,
        status: Int, responseType: String?, responseMedia: MediaType?, response: ApiResponse,
    ): List<NamedStub> = responseMedia?.examples.orEmpty().keys.mapNotNull { name ->
        val parameterValue = { kind: String -> parameters.filter { it.`in` == kind }.mapNotNull { p -> exampleValue(p.examples?.get(name))?.let { p.name to it } }.toMap() }
        val pathValues = parameterValue("path")
        val generated = requestPattern.generate(resolver.copy(dictionary = Dictionary.from(pathValues + parameterValue("query") + parameterValue("header"))))
        val requestBody = exampleValue(requestMedia?.examples?.get(name))
        if (requestMedia != null && requestBody == null && requestMedia.examples.orEmpty().isNotEmpty()) return@mapNotNull null
        val request = generated.copy(
            headers = generated.headers + parameterValue("header").mapValues { it.value.toStringLiteral() } + listOfNotNull(requestType?.let { "Content-Type" to it }),
            queryParams = QueryParameters(generated.queryParams.paramPairs.filter { it.first !in parameterValue("query") } +
                parameterValue("query").map { it.key to it.value.toStringLiteral() }),
            body = requestBody ?: generated.body,
        )
        val headers = response.headers.orEmpty().mapNotNull { (header, value) -> exampleValue(value.examples?.get(name))?.let { header to it.toStringLiteral() } }.toMap()
        val body = exampleValue(responseMedia?.examples?.get(name)) ?: NoBodyValue
        val stub = ScenarioStub(request, HttpResponse(if (status == HttpResponsePattern.DEFAULT_RESPONSE_STATUS) 500 else status,
            headers + listOfNotNull(responseType?.let { "Content-Type" to it }), body), name = name)
        NamedStub(name, stub)
    }

    private fun exampleValue(example: Example?): Value? {
        val resolved = example?.`$ref`?.let { components?.examples?.get(it.substringAfterLast('/')) } ?: example
        return resolved?.value?.let(::valueOf)
    }

    private fun isForm(contentType: String) = contentType == "application/x-www-form-urlencoded" || contentType.startsWith("multipart/")

    private fun bodyPattern(contentType: String?, media: MediaType?): Pattern = when {
        contentType == null -> NoBodyPattern
        isForm(contentType) -> NoBodyPattern
        media?.schema == null -> AnythingPattern
        else -> toPattern(media.schema)
    }

    private fun formFields(media: MediaType?): Map<String, Pattern> {
        val schema = media?.schema?.let { s -> s.`$ref`?.let { components?.schemas?.get(it.substringAfterLast('/')) } ?: s } ?: return emptyMap()
        return schema.properties.orEmpty().map { (name, property) -> keyOf(name, name in schema.required.orEmpty()) to toPattern(property) }.toMap()
    }

    private fun resolve(parameter: Parameter): Parameter =
        parameter.`$ref`?.let { components?.parameters?.get(it.substringAfterLast('/')) } ?: parameter

    private fun keyOf(name: String, required: Boolean) = if (required) name else "$name?"

    /** The operation's security requirements (or the document's): each requirement is one alternative. */
    private fun securitySchemes(operation: Operation): List<OpenAPISecurityScheme> {
        val requirements = operation.security ?: openApi.security ?: return listOf(NoSecurityScheme)
        if (requirements.isEmpty()) return listOf(NoSecurityScheme)
        return requirements.map { requirement ->
            val schemes = requirement.mapNotNull { (name, scopes) -> components?.securitySchemes?.get(name)?.let { toScheme(name, it, scopes) } }
            schemes.singleOrNull() ?: if (schemes.isEmpty()) NoSecurityScheme else CompositeSecurityScheme(schemes)
        }
    }

    private fun toScheme(name: String, scheme: SecurityScheme, scopes: List<String>): OpenAPISecurityScheme? = when (scheme.type) {
        SecurityScheme.Type.HTTP -> when (scheme.scheme?.lowercase()) {
            "basic" -> BasicAuthSecurityScheme(name)
            "bearer" -> BearerSecurityScheme(BearerAuthentication.HttpBearer, name)
            else -> null
        }
        SecurityScheme.Type.APIKEY -> when (scheme.`in`) {
            SecurityScheme.In.HEADER -> APIKeyInHeaderSecurityScheme(scheme.name, name)
            SecurityScheme.In.QUERY -> APIKeyInQueryParamSecurityScheme(scheme.name, name)
            else -> null
        }
        SecurityScheme.Type.OAUTH2 -> BearerSecurityScheme(BearerAuthentication.OAuth2(scheme.description, scheme.flows, scopes), name)
        SecurityScheme.Type.OPENIDCONNECT -> BearerSecurityScheme(BearerAuthentication.OpenIdConnect(scheme.description, scheme.openIdConnectUrl ?: "", scopes), name)
        else -> null
    }

    fun toPattern(schema: Schema<*>, typeAlias: String? = null): Pattern {
        schema.`$ref`?.let { return DeferredPattern("(${it.substringAfterLast('/')})") }
        val types = schema.types.orEmpty().ifEmpty { setOfNotNull(schema.type) }
        val nullable = schema.nullable == true || "null" in types
        val type = types.firstOrNull { it != "null" }
        val extensions: Map<String, Any?> = schema.extensions.orEmpty()
        val example = (schema.example ?: schema.examples?.firstOrNull())?.let { valueOf(it).toStringLiteral() }
        val pattern: Pattern = when {
            schema.const != null -> ExactValuePattern(valueOf(schema.const), typeAlias)
            !schema.enum.isNullOrEmpty() -> AnyPattern(schema.enum.map { if (it == null) NullPattern else ExactValuePattern(enumValue(it, type)) }, typeAlias = typeAlias, example = example)
            !schema.allOf.isNullOrEmpty() -> SubSchemaCompositePattern(schema.allOf.map { toPattern(it) }, typeAlias, extensions)
            !schema.oneOf.isNullOrEmpty() || !schema.anyOf.isNullOrEmpty() ->
                AnyPattern((schema.oneOf.orEmpty() + schema.anyOf.orEmpty()).map { toPattern(it) }, typeAlias = typeAlias, extensions = extensions)
            type == "string" -> StringPattern(schema.minLength, schema.maxLength, schema.pattern ?: formatRegex[schema.format], example, typeAlias)
            type == "integer" || type == "number" -> NumberPattern(
                schema.minimum ?: schema.exclusiveMinimumValue, schema.maximum ?: schema.exclusiveMaximumValue, type == "number", example,
                schema.exclusiveMinimum == true || schema.exclusiveMinimumValue != null, schema.exclusiveMaximum == true || schema.exclusiveMaximumValue != null, typeAlias,
            )
            type == "boolean" -> BooleanPattern(example, typeAlias)
            type == "array" && !schema.prefixItems.isNullOrEmpty() -> JSONArrayPattern(schema.prefixItems.map { toPattern(it) }, typeAlias)
            type == "array" -> ListPattern(schema.items?.let { toPattern(it) } ?: AnythingPattern, typeAlias, schema.minItems, schema.maxItems, extensions)
            type == "object" || schema.properties != null || schema.additionalProperties != null -> objectPattern(schema, typeAlias, extensions)
            type == "null" -> NullPattern
            else -> AnythingPattern
        }
        return if (nullable && pattern != NullPattern && pattern != AnythingPattern) AnyPattern(listOf(pattern, NullPattern), typeAlias = typeAlias) else pattern
    }

    private fun objectPattern(schema: Schema<*>, typeAlias: String?, extensions: Map<String, Any?>): Pattern {
        val extra = schema.additionalProperties
        val properties = schema.properties.orEmpty().map { (name, property) -> keyOf(name, name in schema.required.orEmpty()) to toPattern(property) }.toMap()
        if (properties.isEmpty() && extra is Schema<*>) return DictionaryPattern(StringPattern(), toPattern(extra), typeAlias)
        val additional = when {
            extra == false -> AdditionalProperties.NoAdditionalProperties
            extra is Schema<*> -> AdditionalProperties.PatternConstrained(toPattern(extra))
            extra == true || properties.isEmpty() -> AdditionalProperties.FreeForm
            else -> AdditionalProperties.NoAdditionalProperties
        }
        return JSONObjectPattern(properties, additional, typeAlias, schema.minProperties, schema.maxProperties, extensions)
    }

    private fun enumValue(value: Any, type: String?): Value = when {
        type == "string" -> StringValue(value.toString())
        else -> valueOf(value)
    }
}

private val jsonMapper = ObjectMapper()

/** An example or enum value of the specification (plain data or a Jackson node) as a Value. */
private fun valueOf(value: Any?): Value = when (value) {
    is JsonNode -> jsonMapper.convertValue(value, Any::class.java).toValue()
    is java.util.Date -> StringValue(value.toInstant().atZone(java.time.ZoneOffset.UTC).toLocalDate().toString())
    is java.time.temporal.TemporalAccessor -> StringValue(value.toString())
    else -> value.toValue()
}

private val date = "[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|1[0-9]|2[0-8])"
private val formatRegex = mapOf(
    "date" to date,
    "date-time" to "${date}T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9](\\.[0-9]{1,6})?(Z|[+-]([01][0-9]|2[0-3]):[0-5][0-9])",
    "uuid" to "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
)

/** The OpenAPI schema of a pattern (the reverse of reading one); named patterns become $refs to components/schemas. */
internal fun patternToSchema(pattern: Pattern): Schema<*> = when (pattern) {
    is DeferredPattern -> Schema<Any>().`$ref`("#/components/schemas/${withoutPatternDelimiters(pattern.pattern)}")
    is JSONObjectPattern -> ObjectSchema().apply {
        properties = pattern.pattern.map { (key, value) -> withoutOptionality(key) to patternToSchema(value) }.toMap(LinkedHashMap())
        required = pattern.pattern.keys.filterNot(::isOptional).ifEmpty { null }
        additionalProperties = when (val extra = pattern.additionalProperties) {
            AdditionalProperties.FreeForm -> true
            is AdditionalProperties.PatternConstrained -> patternToSchema(extra.pattern)
            else -> null
        }
    }
    is DictionaryPattern -> ObjectSchema().apply { additionalProperties = patternToSchema(pattern.valuePattern) }
    is ListPattern -> ArraySchema().items(patternToSchema(pattern.pattern))
    is JSONArrayPattern -> ArraySchema().items(pattern.pattern.firstOrNull()?.let(::patternToSchema) ?: Schema<Any>())
    is StringPattern -> StringSchema().apply { minLength = pattern.minLength; maxLength = pattern.maxLength; this.pattern = pattern.regex }
    is NumberPattern -> (if (pattern.isDoubleFormat) NumberSchema() else IntegerSchema()).apply { minimum = pattern.minimum; maximum = pattern.maximum }
    is BooleanPattern -> BooleanSchema()
    is QueryParameterScalarPattern -> patternToSchema(pattern.pattern)
    is QueryParameterArrayPattern -> ArraySchema().items(pattern.pattern.firstOrNull()?.let(::patternToSchema) ?: Schema<Any>())
    is OptionalBodyPattern -> patternToSchema(pattern.pattern)
    is ExactValuePattern -> enumSchema(listOf(pattern.pattern))
    is SubSchemaCompositePattern -> ComposedSchema().allOf(pattern.pattern.map(::patternToSchema))
    is AnyPattern -> {
        val choices = pattern.pattern.filter { it != NullPattern && it != NoBodyPattern }
        val schema = when {
            choices.isNotEmpty() && choices.all { it is ExactValuePattern } -> enumSchema(choices.map { (it as ExactValuePattern).pattern })
            choices.size == 1 -> patternToSchema(choices.single())
            else -> ComposedSchema().oneOf(choices.map(::patternToSchema))
        }
        schema.apply { if (choices.size < pattern.pattern.size) nullable = true }
    }
    NullPattern -> Schema<Any>().apply { nullable = true }
    else -> Schema<Any>()
}

private fun enumSchema(values: List<Value>): Schema<*> = when (values.first()) {
    is NumberValue -> NumberSchema().apply { enum = values.map { (it as? NumberValue)?.number?.toString()?.toBigDecimal() } }
    is BooleanValue -> BooleanSchema().apply { enum = values.map { (it as? BooleanValue)?.booleanValue } }
    is NullValue -> Schema<Any>().apply { nullable = true }
    else -> StringSchema().apply { enum = values.map { it.toStringLiteral() } }
}
