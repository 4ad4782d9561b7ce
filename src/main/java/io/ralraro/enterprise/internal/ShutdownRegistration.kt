/*
 * Adds overloads of ShutdownRegistrar.register that wrap a plain lambda in a named ShutdownTask
 * with the given intent. A second helper registers an AutoCloseable's close as that task. Both
 * return the registrar's registration.
 */
package io.ralraro.enterprise.internal

import io.ralraro.commons.shutdown.ShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask

fun ShutdownRegistrar.register(
    name: String,
    intent: ShutdownIntent,
    task: () -> Unit,
): ShutdownRegistration = register(ShutdownTask(name = name, intent = intent) { task() })

/**
 * This delegates to the lambda overload with a bound close reference, so the closeable is closed
 * whenever that task runs.
 */
fun ShutdownRegistrar.registerCloseable(
    name: String,
    intent: ShutdownIntent,
    closeable: AutoCloseable,
): ShutdownRegistration = register(name = name, intent = intent, task = closeable::close)
