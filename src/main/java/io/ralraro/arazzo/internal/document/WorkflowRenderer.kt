/*
 * Writes an Arazzo document (YAML or JSON text) with its inputs and settings as a flow, the form
 * DocumentLoader reads. The document is first built as the workflows it describes, against the
 * source descriptions beside its spec file in the base directory, so a flow only holds a document
 * that runs.
 */
package io.ralraro.arazzo.internal.document

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.core.value.Value
import java.io.File

object WorkflowRenderer {
    fun generate(specText: String, inputJson: Value, baseDir: File, settings: ArazzoSettings, settingsLoader: SettingsLoader): String {
        val arazzoObject = ArazzoObject.readPartial(specText, "yaml")
        val specFile = baseDir.resolve(DocumentLoader.specFileName(arazzoObject))
        ArazzoConverter.createFromObject(arazzoObject, specFile, settings, settingsLoader).buildSpecification()
        val mapper = DocumentMappers.objectMapper()
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
            mapOf(
                "fileName" to specFile.name,
                "specification" to arazzoObject,
                "inputs" to mapper.readTree(inputJson.toStringLiteral()),
                "settings" to settings,
            )
        )
    }
}
