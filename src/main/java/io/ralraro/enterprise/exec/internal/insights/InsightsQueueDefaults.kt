/*
 * Default queue capacity of 64 MiB and an admission threshold of 80 percent.
 */
package io.ralraro.enterprise.exec.internal.insights

internal const val DEFAULT_CAPACITY_BYTES: Long = 64L * 1_024 * 1_024
internal const val DEFAULT_THRESHOLD_PERCENT: Int = 80
