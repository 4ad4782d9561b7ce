/*
 * Records whether a document is presented as YAML or JSON, compared by that format.
 */
package io.ralraro.studio.internal.core.studio.document.edit

data class DocumentPresentation(val format: Format) {
    enum class Format { YAML, JSON }
}
