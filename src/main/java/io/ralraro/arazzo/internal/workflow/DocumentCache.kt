package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one ArazzoDocument per canonical file and resolved settings, seeded with the root
 * document, so repeated references to a file reuse one instance.
 */
class DocumentCache(spec: ArazzoConverter) {
    val rootDocument: ArazzoDocument = ArazzoDocument(spec, this)
    private val documents = ConcurrentHashMap<DocumentKey, ArazzoDocument>(
        mapOf(DocumentKey(rootDocument.canonicalFile, spec.settings) to rootDocument)
    )

    fun loadDocument(file: File, settings: ArazzoSettings): ArazzoDocument {
        val canonicalFile = file.canonicalFile
        // Settings are resolved for the target file before the lookup, so the same file under
        // different settings yields separate documents.
        val resolvedSettings = rootDocument.spec.options.load(canonicalFile, settings)
        // computeIfAbsent creates at most one document per key, even with concurrent callers.
        return documents.computeIfAbsent(DocumentKey(canonicalFile, resolvedSettings)) { key ->
            createDocument(key.file, this, key.settings)
        }
    }

    private fun createDocument(
        file: File,
        cache: DocumentCache,
        settings: ArazzoSettings
    ): ArazzoDocument {
        val spec = ArazzoConverter.loadFromFile(
            file = file,
            settings = settings,
            options = rootDocument.spec.options
        )
        return ArazzoDocument(spec, cache)
    }

    private data class DocumentKey(
        val file: File,
        val settings: ArazzoSettings
    )
}
