/*
 * Single switch that decides whether debug and error emit anything.
 */
package io.ralraro.enterprise.exec.internal.insights

/**
 * Process-wide flag gating DEBUG-level diagnostics; read by [debug] and [error]. INFO-level logs ignore
 * this flag and always print.
 */
internal object VerboseFlag {
    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    @Volatile
    var enabled: Boolean = false
}
