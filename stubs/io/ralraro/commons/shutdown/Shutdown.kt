/* Stand-in for the outside library io.ralraro.commons.shutdown: written from this project's callers, called members only.
 * Tasks registered for the program's shutdown, run by intent (data first, then general clean-up), latest first within one. */
package io.ralraro.commons.shutdown

import java.util.concurrent.CopyOnWriteArrayList

interface ShutdownIntent

enum class CoreShutdownIntent : ShutdownIntent { PREPARE_DATA, GENERAL }

class ShutdownTask(val name: String, val intent: ShutdownIntent, val action: () -> Unit)

/** Closing a registration withdraws its task. */
fun interface ShutdownRegistration : AutoCloseable {
    override fun close()
}

interface ShutdownRegistrar {
    fun register(task: ShutdownTask): ShutdownRegistration
}

/** Keeps tasks until runAll, which runs each registered task once; a failing task does not stop the others. */
class TaskListShutdownRegistrar : ShutdownRegistrar {
    private val tasks = CopyOnWriteArrayList<ShutdownTask>()

    override fun register(task: ShutdownTask): ShutdownRegistration {
        tasks.add(task)
        return ShutdownRegistration { tasks.remove(task) }
    }

    fun runAll(onFailure: (ShutdownTask, Throwable) -> Unit) {
        val ordered = tasks.toList().asReversed().sortedBy { (it.intent as? CoreShutdownIntent)?.ordinal ?: Int.MAX_VALUE }
        ordered.forEach { task ->
            if (tasks.remove(task)) runCatching { task.action() }.onFailure { onFailure(task, it) }
        }
    }
}
