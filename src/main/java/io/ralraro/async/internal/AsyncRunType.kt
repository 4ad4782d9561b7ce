/*
 * Declares three fixed run types, MOCK, TEST and EXAMPLES, with no further state.
 */
package io.ralraro.async.internal

enum class AsyncRunType {
    MOCK,
    TEST,
    EXAMPLES
}
