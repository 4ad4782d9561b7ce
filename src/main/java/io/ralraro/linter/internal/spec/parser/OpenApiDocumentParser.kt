/*
 * Turns OpenAPI or Swagger text into an OpenApiDocument. The version is read from the raw text
 * with regexes before any parsing. File and in-memory input both go through parseWithLoader, which
 * hands the detected version to a loader lambda and fails if no model comes back. It then bundles
 * the model with the parse messages, the original text and a SourceLocator built from that text.
 * Version 2.0 goes to the Swagger 2 calls and 3.x to the v3 content parser, with 3.2 first
 * relabelled as 3.1.0.
 */
package io.ralraro.linter.internal.spec.parser

import io.ralraro.linter.internal.version.OpenApiVersion
import io.ralraro.linter.internal.spec.locator.SourceLocator
import io.ralraro.linter.internal.entry.OpenApiDocument
import io.ralraro.reporter.parsing.OpenApiParser
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.nio.file.Files
import java.nio.file.Path

internal object OpenApiDocumentParser {
    /**
     * The normalized absolute path is used for reading, for sourcePath and as the parser's source
     * label; read errors propagate.
     */
    fun parseFile(path: String): OpenApiDocument {
        val absolutePath = Path.of(path).toAbsolutePath().normalize()
        val content = Files.readString(absolutePath)
        return parseWithLoader(content, absolutePath.toString()) { version ->
            parseFileByVersion(absolutePath, content, version)
        }
    }

    fun parseContent(content: String, source: String): OpenApiDocument {
        return parseWithLoader(content, source) { version ->
            parseContentByVersion(content, source, version)
        }
    }

    private fun parseWithLoader(
        content: String,
        source: String,
        loader: (OpenApiVersion) -> SwaggerParseResult?,
    ): OpenApiDocument {
        // Detection runs before the loader, so a missing or unsupported version throws without any
        // parse.
        val detected = detectVersion(content)
        val result = loader(detected)
        // A null result and a result without a model both throw IllegalStateException listing the
        // parser messages.
        val parsed = checkNotNull(result?.openAPI) {
            "Unable to parse OpenAPI document: ${result?.messages?.joinToString("; ")}"
        }
        // The version stored is the detected one, so 3.2 input stays OAS3_2 although the parser
        // saw 3.1.0, and rawText is the unrewritten text.
        return OpenApiDocument(
            openApi = parsed,
            version = detected,
            source = source,
            parseMessages = result?.messages.orEmpty(),
            rawText = content,
            rawNode = SourceLocator.forContent(content),
        )
    }

    private fun parseWithVersion(content: String, source: String, version: OpenApiVersion): SwaggerParseResult {
        val parserInput = if (version == OpenApiVersion.OAS3_2) downgradeOas32(content) else content
        return OpenApiParser.parseOpenApiV3Content(parserInput, null, defaultParseOptions(), source)
    }

    private fun defaultParseOptions(): ParseOptions = ParseOptions()

    /**
     * "openapi" wins over "swagger" when both appear; e.g. swagger: 1.2 throws
     * UnsupportedVersionException, and neither key gives IllegalStateException.
     */
    fun detectVersion(content: String): OpenApiVersion {
        findFieldValue(content, "openapi")?.let {
            return parseVersion(it)
        }
        findFieldValue(content, "swagger")?.let {
            if (it == "2.0") return OpenApiVersion.OAS2
            throw UnsupportedVersionException("Unsupported Swagger version: $it")
        }
        error("Unable to determine API description version from input.")
    }

    private fun findFieldValue(content: String, field: String): String? {
        // Matches a key at line start, quoted or not, and stops the value at a quote, space, comma
        // or brace; `  "openapi": "3.0.3",` yields 3.0.3.
        val regex = Regex("(?m)^\\s*\"?${field}\"?\\s*:\\s*[\"']?([^\"'\\s,}]+)[\"']?")
        regex.find(content)?.groupValues?.get(1)?.let { return it }

        // Fallback for keys not at line start, such as {"openapi":"3.1.0"} on one line; the value
        // must be double-quoted.
        val jsonLineRegex = Regex("\"${field}\"\\s*:\\s*\"([^\"]+)\"")
        return jsonLineRegex.find(content)?.groupValues?.get(1)
    }

    /**
     * Only the prefix is checked: "3.1.1" gives OAS3_1, while a bare "3.1" throws.
     */
    fun parseVersion(version: String): OpenApiVersion {
        return when {
            version.startsWith("3.0.") -> OpenApiVersion.OAS3_0
            version.startsWith("3.1.") -> OpenApiVersion.OAS3_1
            version.startsWith("3.2.") -> OpenApiVersion.OAS3_2
            else -> throw UnsupportedVersionException("Unsupported OpenAPI version: $version")
        }
    }

    // Rewrites the first 3.2 "openapi" version line to 3.1.0 before handing the content to the parser.
    private fun downgradeOas32(content: String): String {
        // Group 1 keeps the key and opening quote, the patch part is dropped, and group 3 keeps
        // the closing quote and any trailing comma; `openapi: "3.2.0"` becomes `openapi: "3.1.0"`.
        val regex = Regex(
            """(?m)^(\s*"?openapi"?\s*:\s*["']?)3\.2(\.[^"'\s,]*)?([\"']?\s*,?\s*)$"""
        )
        return regex.replaceFirst(content, "\$13.1.0\$3")
    }

    /**
     * Swagger 2.0 is re-read from the file, while 3.x uses the content already read so the 3.2
     * rewrite applies.
     */
    private fun parseFileByVersion(path: Path, content: String, version: OpenApiVersion): SwaggerParseResult {
        return if (version == OpenApiVersion.OAS2) {
            OpenApiParser.parseSwagger2File(path.toFile(), null, defaultParseOptions())
        } else {
            parseWithVersion(content, path.toString(), version)
        }
    }

    private fun parseContentByVersion(content: String, source: String, version: OpenApiVersion): SwaggerParseResult {
        return if (version == OpenApiVersion.OAS2) {
            // Unlike the 3.x path, the source label is not passed on for 2.0 content.
            OpenApiParser.parseSwagger2Content(content, null, defaultParseOptions())
        } else {
            parseWithVersion(content, source, version)
        }
    }
}
