/* Stand-in for the outside library io.ralraro.stub (mock runners): written from this project's callers, called members only.
 * A mock runner is a picocli command that starts a mock and serves until it is closed; checkReadiness returns once
 * the mock answers, or throws why it never will. */
package io.ralraro.stub

import java.io.Closeable
import java.util.concurrent.Callable

interface RalraroMockRunner : Callable<Int>, Closeable {
    suspend fun checkReadiness()
}
