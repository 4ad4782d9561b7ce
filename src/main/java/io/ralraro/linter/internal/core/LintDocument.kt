/*
 * The document a rule run sees: the spec file and its parsed form.
 */
package io.ralraro.linter.internal.core

import io.ralraro.linter.internal.entry.OpenApiDocument
import java.io.File

class LintDocument(val file: File, val spec: OpenApiDocument)
