/* Stand-in for the outside library io.ralraro.test (ContractTest and ResultAssert): written from this project's callers,
 * called members only. A contract test sends its request to a base URL and judges the answer; ResultAssert fails a
 * JUnit test with a result's report. */
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import org.opentest4j.AssertionFailedError

interface ContractTest {
    fun testDescription(): String

    /** The verdict, the request sent (null when none could be built) and the response (null when none came). */
    fun runTest(testBaseURL: String, timeoutInMilliseconds: Long): Triple<Result, HttpRequest?, HttpResponse?>
}

class ResultAssert private constructor(private val result: Result) {
    fun isSuccess() {
        if (result is Result.Failure) throw AssertionFailedError(result.reportString())
    }

    companion object {
        fun assertThat(result: Result): ResultAssert = ResultAssert(result)
    }
}
