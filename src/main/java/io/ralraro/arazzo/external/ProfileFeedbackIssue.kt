/*
 * Private feedback issue carrying a message; Jackson omits the path when null.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.annotation.JsonInclude

internal data class ProfileFeedbackIssue(
    @get:JsonInclude(JsonInclude.Include.NON_NULL) val path: String? = null,
    val message: String
)
