/*
 * A mock event handed to the studio's listeners with the stub result it got; workflow events that
 * are not interactions have none.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.reporter.model.TestResult

data class MockData(val event: Any, val stubResult: TestResult?) {
    companion object {
        fun from(event: WorkflowMockEvent) = MockData(event, (event as? WorkflowMockEvent.Interaction)?.stubResult)
    }
}
