/*
 * Holds the command category label that Arazzo commands carry through their @Category annotation.
 */
package io.ralraro.arazzo.internal.commands

const val CATEGORY = "Arazzo commands"
