/*
 * Two failure levels, each carrying whether it is strict and the severity label to report: ERROR
 * for STRICT and WARNING for LENIENT.
 */
package io.ralraro.enterprise.internal

enum class FailureLevel {
    STRICT {
        override val isStrict: Boolean = true
        override val severity: String = "ERROR"
    },
    LENIENT {
        override val isStrict: Boolean = false
        override val severity: String = "WARNING"
    };

    abstract val isStrict: Boolean
    abstract val severity: String
}
