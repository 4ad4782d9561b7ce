/*
 * Severity levels the logging helpers attach to each created message.
 */
package io.ralraro.enterprise.exec.internal.insights

internal enum class LogLevel { INFO, DEBUG }
