/*
 * Rewrites a template document by walking it from the root pointer, resolving references and
 * writing traced interpolation values back into it. It then returns a copy of the document along
 * with the issues and external value changes that the walk collected.
 */
package io.ralraro.enterprise.internal.interpolation2

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.internal.interpolation.match.TemplateWriteBack
import io.ralraro.enterprise.internal.json.Resolver2
import io.ralraro.enterprise.internal.json.TemplateAbleDocument
import io.ralraro.enterprise.internal.ref.ReferenceResolver
import io.ralraro.enterprise.internal.source.TemplateTraceIndex
import io.ralraro.enterprise.internal.template.writeback.result.TemplateWriteBackResult
import io.ralraro.enterprise.internal.walk.PointerWalker

internal class ExpressionRewriter<N>(private val nodeSource: Resolver2<N>) {
    fun rewrite(index: TemplateTraceIndex<N>, document: TemplateAbleDocument<N>): TemplateWriteBackResult<N> {
        // With no traced nodes there is nothing to write back, so the original document is
        // returned unchanged and with no issues.
        if (index.nodes.isEmpty()) return TemplateWriteBackResult(document)

        val referenceResolver = ReferenceResolver(nodeSource, document.adapter)
        val writeBack = TemplateWriteBack(nodeSource, document.adapter)
        val pointerWalker = PointerWalker(index, document.adapter, writeBack, referenceResolver)
        val walkResult = pointerWalker.resolve(document.root, JsonPointer.empty())
        val result = document.copy(walkResult.value)
        return TemplateWriteBackResult(result, walkResult.issues, walkResult.externalValueChanges)
    }
}
