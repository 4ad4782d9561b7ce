/* Stand-in for the outside library io.ralraro.mock (ScenarioStub): written from this project's callers, called members only.
 * One example of an exchange: a request, its response, and data (values by name, such as path parameters). */
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import java.io.File

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(),
    val data: JSONObjectValue = JSONObjectValue(),
    val partial: ScenarioStub? = null,
    val name: String? = null,
    val filePath: String? = null,
) {
    /** A partial example states only part of the exchange; the rest comes from the specification. */
    val isPartial: Boolean get() = partial != null

    val nameOrFileName: String? get() = name ?: filePath?.let { File(it).nameWithoutExtension }

    fun withName(name: String): ScenarioStub = copy(name = name)

    fun response(): HttpResponse = response
}
