/*
 * Builds LintServerLogMessage records through its FACTORY and passes them to the shared logger.
 * info always logs, while debug and error stay silent unless VerboseFlag.enabled is set, and error
 * reports through debug after adding the throwable's details to the fields.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.core.log.logger

/*
 * Thin wrappers over `logger.*` so any exception thrown while logging is caught before propagating,
 * sparing call sites their own try/catch.
 */

internal fun info(code: String, message: String, fields: Map<String, Any> = emptyMap()) {
    try { logger.log(LintServerLogMessage.FACTORY.create(LogLevel.INFO, code, message, fields)) } catch (e: Exception) {}
}

internal fun debug(code: String, message: String, fields: Map<String, Any> = emptyMap()) {
    if (!VerboseFlag.enabled) return
    try { logger.debug(LintServerLogMessage.FACTORY.create(LogLevel.DEBUG, code, message, fields)) } catch (e: Exception) {}
}

/**
 * Caller fields named exceptionType or stackTrace are replaced, because the right-hand map wins in
 * +.
 */
internal fun error(code: String, message: String, fields: Map<String, Any>, cause: Throwable) {
    if (!VerboseFlag.enabled) return
    // Only the first 20 stack frames are attached, each as its own list entry.
    debug(code, message, fields + mapOf("exceptionType" to cause::class.java.name, "stackTrace" to cause.stackTrace.take(20).map { it.toString() }))
}
