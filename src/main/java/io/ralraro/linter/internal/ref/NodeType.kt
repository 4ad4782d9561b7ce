/*
 * The type of a node in a node specification, named by NamedType.
 */
package io.ralraro.linter.internal.ref

internal interface NodeType
