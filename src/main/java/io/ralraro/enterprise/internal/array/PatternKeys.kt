/*
 * Defines the map key under which a regex matcher definition stores its expression.
 */
package io.ralraro.enterprise.internal.array

const val patternKey = "pattern"
