/*
 * The answer to a request to start a mock or proxy: success, or failure with its reason.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

data class MockStartResult(val success: Boolean, val message: String? = null) {
    companion object {
        fun failure(message: String) = MockStartResult(false, message)
    }
}
