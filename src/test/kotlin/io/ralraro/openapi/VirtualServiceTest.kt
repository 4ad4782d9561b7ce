/*
 * The virtual service as the virtual-service command starts it: every request meets the licence
 * check, which refuses it. Just behind the check, the server mounts each contract of a registered
 * spec directory as its own stateful service, and rejects a directory path that is not absolute.
 */
package io.ralraro.openapi

import io.ralraro.commons.shutdown.TaskListShutdownRegistrar
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.openapi.internal.application.watch.VirtualServiceCommand
import io.ralraro.openapi.internal.stateful.StubServer
import io.ralraro.stub.waitUntilConnectable
import io.ralraro.test.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds

class VirtualServiceTest {
    @Test
    fun `the licence check refuses each request to the virtual service`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        val port = freePort()
        val registrar = TaskListShutdownRegistrar()
        val command = VirtualServiceCommand(shutdownRegistrar = registrar)
        val worker = thread { CommandLine(command).execute("--spec-file", spec.path, "--port", "$port", "--host", "localhost") }
        try {
            assertTrue(runBlocking { waitUntilConnectable("localhost", port, 20.seconds) })
            assertEquals(500, HttpClient("http://localhost:$port").execute(HttpRequest("GET", "/pets/1")).status)
        } finally {
            registrar.runAll { _, _ -> }
            worker.join(5000)
        }
    }

    @Test
    fun `a registered spec directory mounts one service per contract`(@TempDir dir: File) {
        dir.resolve("pets.yaml").writeText(petsSpec)
        val server = StubServer(port = freePort(), logMode = VSLogMode.ALL)
        val registration = server.registerSpecDirectory(dir.canonicalPath)
        assertEquals(listOf(dir.resolve("pets.yaml").canonicalPath), registration.specPaths)

        val service = server.services.getValue(registration.specPaths.single())
        // The mounted service is stateful and still empty, so the pet is not found.
        val response: HttpResponse = service.stubResponseFor(HttpRequest("GET", "/pets/3"), service.features).response.response
        assertEquals(404, response.status)
        assertThrows<IllegalArgumentException> { server.registerSpecDirectory("relative/specs") }
        server.stop()
    }
}
