/*
 * Holds the shared directory name used for examples.
 */
package io.ralraro.async.internal.spec

const val examplesDir = "_examples"
