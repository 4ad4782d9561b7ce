/* Stand-in for the outside library io.ralraro.core.route.modules: written from this project's callers, called members
 * only. The health endpoint of a mock: GET /actuator/health answers {"status":"UP"}. */
package io.ralraro.core.route.modules

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.core.HttpRequest

object HealthCheckModule {
    private const val healthPath = "/actuator/health"

    fun configureHealthCheckModule(application: Application) {
        application.routing {
            get(healthPath) { call.respondText("""{"status":"UP"}""", ContentType.Application.Json) }
        }
    }

    fun isHealthCheckRequest(request: HttpRequest): Boolean =
        request.method.equals("GET", ignoreCase = true) && request.path == healthPath
}
