/*
 * The studio's Arazzo workflow mocks. POST /mock/arazzo/start {"specFile"} starts a WorkflowMock of the
 * document (with its inputs file <spec>_input.json when there is one); its interactions and flow
 * diagrams reach the session channel named by the returned mockId through WorkflowMockListener, one
 * row per workflow step. POST /mock/arazzo/stop {"mockId"} stops it and ends its channel.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.arazzo.external.WorkflowMock
import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.session.DiagramRegistry
import io.ralraro.studio.internal.core.studio.session.SessionStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ArazzoMocks(private val sessions: SessionStore, private val options: RalraroConfig) : AutoCloseable {
    private val running = ConcurrentHashMap<String, Pair<WorkflowMock, WorkflowMockListener>>()
    private val count = AtomicInteger()
    private val diagrams = DiagramRegistry()

    fun start(specFile: File): String {
        val rows = parseArazzoFromFile(specFile).flatMap { workflow ->
            workflow.steps.map { DataRepresentation.ArazzoApiDataRepresentation(workflow.id, it.stepId) }
        }
        val mockId = "arazzo-mock-${count.incrementAndGet()}"
        val listener = WorkflowMockListener(mockId, sessions, diagrams, DataMatcher(rows), mockId)
        running[mockId] = WorkflowMock(specFile, null, listOf(listener), options).also { it.start() } to listener
        return mockId
    }

    fun stop(mockId: String): Boolean {
        val (mock, listener) = running.remove(mockId) ?: return false
        mock.close()
        listener.stop()
        return true
    }

    override fun close() = running.keys.forEach { stop(it) }
}
