/*
 * Pairs a text range with the replacement default to be written into that span.
 */
package io.ralraro.enterprise.internal.interpolation.update

import io.ralraro.enterprise.internal.template.TextRange

data class InterpolatedDefaultUpdate(val range: TextRange, val updatedDefault: String) {
    override fun toString(): String {
        return "InterpolatedDefaultUpdate(range=$range, updatedDefault=$updatedDefault)"
    }
}
