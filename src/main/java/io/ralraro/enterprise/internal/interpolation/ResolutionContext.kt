/*
 * Ties a file path to a JSON pointer so resolution code can report where a value came from.
 */
package io.ralraro.enterprise.internal.interpolation

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.core.Offset
import io.ralraro.core.SourceLocation
import io.ralraro.enterprise.internal.template.TextRange

internal data class ResolutionContext(val filePath: String, val pointer: JsonPointer) {
    val pointerPath: String get() {
        return pointer.toString().removePrefix("/")
    }

    fun toSourceLocation(textRange: TextRange?): SourceLocation {
        // Line and column are always zero, so the position comes only from the pointer text and,
        // when a range is given, its start and end offsets.
        return SourceLocation(
            filePath,
            0,
            0,
            pointer.toString(),
            textRange?.let { Offset(it.start, it.end) }
        )
    }
}
