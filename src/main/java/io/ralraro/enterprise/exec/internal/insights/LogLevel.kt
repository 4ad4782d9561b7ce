/*
 * Severity levels the logging helpers attach to each created message.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class LogLevel { INFO, DEBUG }
