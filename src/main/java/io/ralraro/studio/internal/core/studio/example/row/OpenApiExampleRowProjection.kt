/*
 * Holds one row describing an OpenAPI example, keyed by path, method, request content type,
 * response status and response content type, with span counts and show flags for each of those
 * grouping columns. Several fields default to values derived from earlier constructor arguments
 * unless a caller passes them.
 */
package io.ralraro.studio.internal.core.studio.example.row

import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes

/**
 * The derived defaults work like this: isValid is true only when an exampleMatch exists and no
 * mismatch reason is set. isMainRow is true if any show flag is set. uniqueKey writes a null
 * content type as "null", so path "/pets", method "GET", a null request type, status "200" and
 * "application/json" give "/pets_GET_null_200_application/json".
 */
data class OpenApiExampleRowProjection(
    val rawPath: String,
    val path: String,
    val method: String,
    val responseStatus: String,
    val reqContentType: String?,
    val resContentType: String?,
    val pathSpan: Int,
    val methodSpan: Int,
    val reqContentTypeSpan: Int,
    val statusSpan: Int,
    val resContentTypeSpan: Int,
    val showPath: Boolean,
    val showMethod: Boolean,
    val showReqContentType: Boolean,
    val showStatus: Boolean,
    val showResContentType: Boolean,
    val exampleMatch: ExampleMatch? = null,
    val exampleMismatchReason: String? = null,
    val isPartialFailure: Boolean = false,
    val isValid: Boolean = exampleMatch != null && exampleMismatchReason == null,
    val uniqueKey: String = "${path}_${method}_${reqContentType}_${responseStatus}_${resContentType}",
    val isDiscriminatorBased: Boolean,
    val isMainRow: Boolean = showPath || showMethod || showReqContentType || showStatus || showResContentType,
    val isSchemaBased: Boolean = false,
    val pathColSpan: Int = 3,
    val methodColSpan: Int = 1,
    val failureDetails: List<MatchFailureDetails> = emptyList(),
    val isPartial: Boolean? = null,
    val isBlocked: Boolean = false,
    val preProcessAttributes: PreProcessorAttributes? = null,
)
