/*
 * Defines a public spec-id header name and a private directory segment constant.
 */
package io.ralraro.openapi.internal.stateful

const val specIdHeader: String = "X-Ralraro-Spec-Id"
private const val directorySegment: String = "vs"
