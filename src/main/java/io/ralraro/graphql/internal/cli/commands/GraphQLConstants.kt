/*
 * Holds the display name of the protocol these commands handle.
 */
package io.ralraro.graphql.internal.cli.commands

const val PROTOCOL_NAME = "GraphQL"
