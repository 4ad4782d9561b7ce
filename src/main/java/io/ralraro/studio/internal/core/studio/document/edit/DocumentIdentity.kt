/*
 * Identifies a document by file path plus fingerprint; data-class equality needs both to match.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import java.nio.file.Path

data class DocumentIdentity(val path: Path, val fingerprint: String)
