/*
 * Kinds of OpenAPI elements that the syntax view lists.
 */
package io.ralraro.linter.internal.openapi.node

enum class NodeKind { PATH_ITEM, PARAMETER, TAG }
