/*
 * Validates Arazzo text against the schema SchemaProvider picks for its "arazzo" version.
 * validateFile reads a file, chooses JSON or YAML from its extension and builds a validator with
 * both. validate2 parses the text into a Jackson tree with the matching mapper, then runs the
 * schema with format assertions switched on. It returns the list of schema errors, which is empty
 * when the document conforms.
 */
package io.ralraro.arazzo.internal.parser

import com.fasterxml.jackson.databind.JsonNode
import com.networknt.schema.Error
import com.networknt.schema.ExecutionConfig
import com.networknt.schema.ExecutionContext
import com.networknt.schema.InputFormat
import io.ralraro.reporter.parsing.jacksonJsonMapper
import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File

class ArazzoValidator(private val content: String, private val format: InputFormat) {

    companion object Factory {
        fun validateFile(file: File): List<Error> {
            val content = file.readText()
            val format = detectFormat(file)
            return ArazzoValidator(content, format).validate2()
        }

        private fun detectFormat(file: File): InputFormat {
            // The extension check ignores case, so "spec.YAML" is read as YAML, while a file with
            // no extension throws.
            return when (file.extension.lowercase()) {
                "yml", "yaml" -> InputFormat.YAML
                "json" -> InputFormat.JSON
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
        }

        /**
         * Passed to validate as the per-run callback so every validation uses the format-asserting
         * config.
         */
        private fun configureExecution(context: ExecutionContext) {
            context.executionConfig(::enableFormatAssertions)
        }

        private fun enableFormatAssertions(builder: ExecutionConfig.Builder) {
            // With this on, "format" keywords in the schema produce errors instead of only
            // annotations.
            builder.formatAssertionsEnabled(true)
        }
    }

    fun validate2(): List<Error> {
        val node: JsonNode = when (format) {
            InputFormat.JSON -> jacksonJsonMapper().readTree(content)
            InputFormat.YAML -> jacksonYamlMapper().readTree(content)
        }
        return SchemaProvider.schemaFor(node).validate(node, ::configureExecution)
    }
}
