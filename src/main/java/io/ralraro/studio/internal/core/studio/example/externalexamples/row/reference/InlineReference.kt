/*
 * An inline example of a spec an example row refers to: the spec file, the JSON pointer of the
 * example and its name.
 */
package io.ralraro.studio.internal.core.studio.example.externalexamples.row.reference

import java.io.File

data class InlineReference(val specFile: File, val pointer: String, val name: String)
