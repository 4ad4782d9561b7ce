/* Stand-in for the outside library io.ralraro.reporter (parsing): written from this project's callers, called members only.
 * Parses OpenAPI 3 and Swagger 2 descriptions with swagger-parser; Swagger 2 is converted to OpenAPI 3. */
package io.ralraro.reporter.parsing

import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.converter.SwaggerConverter
import io.swagger.v3.parser.core.models.AuthorizationValue
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.io.File

object OpenApiParser {
    fun parseOpenApiV3Content(content: String, auth: List<AuthorizationValue>? = null, options: ParseOptions, location: String): SwaggerParseResult =
        OpenAPIV3Parser().readContents(content, auth, options, location)

    fun parseSwagger2File(file: File, auth: List<AuthorizationValue>?, options: ParseOptions): SwaggerParseResult =
        SwaggerConverter().readLocation(file.absolutePath, auth, options)

    fun parseSwagger2Content(content: String, auth: List<AuthorizationValue>?, options: ParseOptions): SwaggerParseResult =
        SwaggerConverter().readContents(content, auth, options)
}
