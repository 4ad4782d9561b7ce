/*
 * Reads a flow: one JSON or YAML object that carries an Arazzo document ("specification"), the
 * content of its input file ("inputs"), the workflow outputs asked for ("outputs", a list of
 * WorkflowOutputSelection), its settings ("settings") and the name of its spec file in the base
 * directory ("fileName"; by default the document's title, as WorkflowRenderer names it). With
 * validateSettings, settings that do not validate fail the load.
 */
package io.ralraro.arazzo.internal.document

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.convertValue
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class LoadedDocument(
    val file: File,
    val arazzoObject: ArazzoObject,
    val inputJson: Value,
    val outputSelections: List<WorkflowOutputSelection>,
    val settings: ArazzoSettings?,
)

class DocumentLoader(private val flow: String, private val baseDir: File, private val validateSettings: Boolean = true) {
    fun load(): LoadedDocument {
        val root = yamlMapper.readTree(flow)?.takeIf { it.isObject } ?: throw ContractException("A flow must be a JSON or YAML object")
        val specification = root.get("specification")?.takeIf { it.isObject } ?: throw ContractException("The flow has no specification")
        val arazzoObject = DocumentMappers.objectMapper().convertValue<ArazzoObject>(specification)
        val settings = root.get("settings")?.takeIf { it.isObject }?.let { DocumentMappers.objectMapper().convertValue<ArazzoSettings>(it) }
        if (validateSettings) settings?.validate()?.throwOnFailure()
        return LoadedDocument(
            file = baseDir.resolve(root.get("fileName")?.asText()?.takeIf { it.isNotBlank() } ?: specFileName(arazzoObject)),
            arazzoObject = arazzoObject,
            inputJson = root.get("inputs")?.let { parsedJSON(it.toString()) } ?: JSONObjectValue(),
            outputSelections = root.get("outputs")?.let { DocumentMappers.objectMapper().convertValue<List<WorkflowOutputSelection>>(it) }.orEmpty(),
            settings = settings,
        )
    }

    companion object {
        // "Order flow" gives "order_flow.arazzo.yaml"; a document with no title gives "workflow.arazzo.yaml".
        fun specFileName(arazzoObject: ArazzoObject): String =
            (arazzoObject.info?.title?.lowercase()?.replace(Regex("[^a-z0-9]+"), "_")?.trim('_')?.ifEmpty { null } ?: "workflow") + ".arazzo.yaml"
    }
}
