/*
 * What a started mock server holds beyond its command (ports, files, clients), released once when
 * the server stops.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

internal fun interface MockServerResources : AutoCloseable
