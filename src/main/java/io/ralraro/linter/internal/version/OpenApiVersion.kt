/*
 * The API description versions the linter reads.
 */
package io.ralraro.linter.internal.version

enum class OpenApiVersion { OAS2, OAS3_0, OAS3_1, OAS3_2 }
