/*
 * The rows a studio mock shows, in order: finds a row and gives its id, its position in the list
 * (a row not in the list gets -1).
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.studio.internal.core.studio.dto.DataRepresentation

class DataMatcher(private val rows: List<DataRepresentation>) {
    fun idOf(representation: DataRepresentation): String = rows.indexOf(representation).toString()

    fun find(predicate: (DataRepresentation) -> Boolean): DataRepresentation? = rows.firstOrNull(predicate)
}
