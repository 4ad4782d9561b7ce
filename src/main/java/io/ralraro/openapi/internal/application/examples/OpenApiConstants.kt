/*
 * Holds the category label that tags the OpenAPI example commands.
 */
package io.ralraro.openapi.internal.application.examples

object OpenApiConstants {
    const val OPEN_API_TYPE = "OpenAPI"
}
