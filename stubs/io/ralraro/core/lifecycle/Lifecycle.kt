/* Stand-in for the outside library io.ralraro.core.lifecycle: written from this project's callers, called members only.
 * The program's shutdown registrar and run-once hook, the hooks run after static examples load, and a once-only close. */
package io.ralraro.core.lifecycle

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.commons.shutdown.TaskListShutdownRegistrar
import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.license.core.Executor
import io.ralraro.mock.ScenarioStub
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object RalraroLifecycle {
    private val registrar = TaskListShutdownRegistrar()
    private val started = AtomicBoolean(false)

    /** Tasks registered here run when the JVM shuts down, once any initialize has run. */
    val shutdownRegistrar: ShutdownRegistrar = registrar

    /** Installs the JVM shutdown hook once; the stand-in needs nothing more from how the program was started. */
    fun initialize(executor: Executor) {
        if (!started.compareAndSet(false, true)) return
        Runtime.getRuntime().addShutdownHook(Thread({
            registrar.runAll { task, error -> logger.log(error, "Shutdown task ${task.name} failed") }
        }, "ralraro-shutdown"))
    }

    fun initialize(executor: Executor, args: List<String>) = initialize(executor)

    fun initialize(executor: Executor, config: RalraroConfig) = initialize(executor)
}

/** For work whose owner closes it itself: registers nothing. */
object NoOpShutdownRegistrar : ShutdownRegistrar {
    override fun register(task: ShutdownTask): ShutdownRegistration = ShutdownRegistration {}
}

/** Runs the action on the first close only, under the given lock. */
class OneShotClose(private val lock: Any, private val action: () -> Unit) : AutoCloseable {
    private var closed = false

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            action()
        }
    }
}

/** Called with a feature and the static examples loaded for it; a hook throws to stop the load. */
fun interface AfterLoadingStaticExamples {
    fun call(feature: Feature, examples: List<ScenarioStub>)
}

/** The registered hooks; calling it calls each in registration order. */
class StaticExampleHooks : AfterLoadingStaticExamples {
    private val hooks = CopyOnWriteArrayList<AfterLoadingStaticExamples>()

    fun register(hook: AfterLoadingStaticExamples) { hooks.add(hook) }

    fun remove(hook: AfterLoadingStaticExamples) { hooks.remove(hook) }

    override fun call(feature: Feature, examples: List<ScenarioStub>) = hooks.forEach { it.call(feature, examples) }
}

object LifecycleHooks {
    val afterLoadingStaticExamples = StaticExampleHooks()
}
