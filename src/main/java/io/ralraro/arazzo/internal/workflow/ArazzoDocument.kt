/*
 * Represents one loaded Arazzo file, with its workflows indexed by id and built lazily. A step
 * reference resolves either to a workflow in this file or, through
 * "$sourceDescriptions.<name>.<workflowId>", to a workflow in another Arazzo file. External files
 * are located relative to this file's canonical path and loaded through the shared DocumentCache.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.net.URI
import java.nio.file.Path

class ArazzoDocument(val spec: ArazzoConverter, private val cache: DocumentCache) {
    /**
     * If workflow ids repeat, the last one wins, because associateBy keeps the final entry for a
     * key.
     */
    private val workflowsById = spec.arazzoObject.workflows.associateBy { it.workflowId }
    private val lazyWorkflows: Map<String, Lazy<Workflow>>

    init {
        // Each workflow is built on first access, and only once. The document passes itself in so
        // the built workflow can resolve further references through it.
        lazyWorkflows = workflowsById.mapValues { (_, workflow) ->
            lazy { spec.buildWorkflow(workflow, this) }
        }
    }

    /**
     * Forces every workflow to be built, in the order they are declared.
     */
    val workflows: List<Workflow> get() = lazyWorkflows.values.map { it.value }
    val canonicalFile: File get() = spec.specFile.canonicalFile

    /**
     * An unknown id throws NoSuchElementException from getValue, not a ContractException.
     */
    fun getWorkflow(workflowId: String): Workflow = lazyWorkflows.getValue(workflowId).value

    fun resolveWorkflow(reference: String): WorkflowReference {
        return resolveReference(reference).reference
    }

    fun resolveReference(reference: String): StepTarget {
        // Example: "$sourceDescriptions.billing.pay.v2" gives source "billing" and workflow id
        // "pay.v2", since the source name ends at the first dot.
        val match = sourcePattern.matchEntire(reference)
        if (match != null) {
            val (sourceName, workflowId) = match.destructured
            return StepTarget.ExternalWorkflow(resolveExternalWorkflow(sourceName, workflowId))
        }
        if (reference.startsWith("$")) {
            throw ContractException("Invalid workflow reference '$reference'")
        }
        return StepTarget.LocalWorkflow(resolveLocalWorkflow(reference))
    }

    private fun resolveExternalWorkflow(sourceName: String, workflowId: String): WorkflowReference {
        val source = spec.arazzoObject.sourceDescriptions.firstOrNull { it.name == sourceName }
            ?: throw ContractException("Unknown Arazzo source description '$sourceName'")
        if (source.type != SourceDescriptionType.Arazzo) {
            throw ContractException("Source description '$sourceName' must have type 'arazzo'")
        }
        val externalFile = resolveSourceFile(sourceName, source.url)
        return cache.loadDocument(externalFile, spec.settings).resolveLocalWorkflow(workflowId)
    }

    private fun resolveSourceFile(sourceName: String, url: String): File {
        return try {
            // A relative url resolves against this file's location. Path.of accepts only file
            // URIs, so other schemes and malformed URIs become the ContractException below.
            Path.of(canonicalFile.toURI().resolve(URI(url))).toFile()
        } catch (e: Exception) {
            throw ContractException("Invalid file URI '$url' for Arazzo source '$sourceName'", exceptionCause = e)
        }
    }

    private fun resolveLocalWorkflow(workflowId: String): WorkflowReference {
        // Checks only that the id exists; the workflow itself stays unbuilt.
        if (!workflowsById.containsKey(workflowId)) {
            throw ContractException("Workflow '$workflowId' not found in '$canonicalFile'")
        }
        return WorkflowReference(this, workflowId)
    }

    private companion object {
        val sourcePattern = "^\\\$sourceDescriptions\\.([^.]+)\\.(.+)$".toRegex()
    }
}
