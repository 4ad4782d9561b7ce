/*
 * The requests registered under one source key: the name they are known by (the step or input
 * name, used as the row path and the input name) and the callbacks that turn the row resolved for
 * that source into bindings.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.matching.ResponseValue

internal data class RequestBucket(
    val functions: List<(ResponseValue) -> Result<ArgumentBinding>>,
    val name: String
)
