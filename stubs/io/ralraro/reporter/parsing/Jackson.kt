/* Stand-in for the outside library io.ralraro.reporter (parsing): written from this project's callers, called members only.
 * Jackson mappers for JSON and YAML that know Kotlin classes and java.time values. */
package io.ralraro.reporter.parsing

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

fun jacksonJsonMapper(): ObjectMapper = ObjectMapper().registerKotlinModule().registerModule(JavaTimeModule())

fun jacksonYamlFactory(): YAMLFactory = YAMLFactory()

fun jacksonYamlMapper(): ObjectMapper =
    ObjectMapper(jacksonYamlFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
        .registerKotlinModule().registerModule(JavaTimeModule())
