/*
 * Truncates nanoseconds to milliseconds and formats them: 1500 gives "1.500s", and 999 gives
 * "999ms".
 */
package io.ralraro.enterprise.exec.internal.insights

object DurationFormatter {
    fun nanosToMillis(nanos: Long): Long = nanos / 1_000_000

    fun formatDuration(millis: Long): String =
        when {
            millis >= 1_000 -> String.format("%.3fs", millis / 1_000.0)
            else -> "${millis}ms"
        }
}
