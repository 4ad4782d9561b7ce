/*
 * An external example file an example row refers to.
 */
package io.ralraro.studio.internal.core.studio.example.externalexamples.row.handle

import java.io.File

data class ExternalHandle(val file: File)
