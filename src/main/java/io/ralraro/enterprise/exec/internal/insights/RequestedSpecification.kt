/*
 * Pairs a requested specification's identifier with its path.
 */
package io.ralraro.enterprise.exec.internal.insights

data class RequestedSpecification(val id: String, val path: String)
