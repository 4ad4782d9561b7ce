/*
 * A pattern that stands in front of another one (adding a marker or a behaviour around it);
 * unwrap gives the pattern it wraps.
 */
package io.ralraro.enterprise.internal.pattern

import io.ralraro.core.pattern.Pattern

interface PatternWrapper : Pattern {
    fun unwrap(): Pattern
}
