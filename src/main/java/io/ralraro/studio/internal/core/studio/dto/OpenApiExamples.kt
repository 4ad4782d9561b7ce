/*
 * Requests and answers of the studio's OpenAPI example edits: fix every external example of a
 * spec, or replace the content of one example file (its id is its path) and report whether the
 * spec accepts it.
 */
package io.ralraro.studio.internal.core.studio.dto

data class OpenApiExamplesFixRequest(val specFile: String, val lenient: Boolean = false)

data class FixedExample(val file: String, val status: String, val error: String? = null)

data class OpenApiExamplesFixResponse(val examples: List<FixedExample>)

data class OpenApiExamplesUpdateRequest(val specFile: String, val exampleId: String, val exampleContent: String)

data class OpenApiExamplesUpdateResponse(val exampleId: String, val file: String, val valid: Boolean, val error: String? = null)
