/*
 * Defines the x-foreign-keys extension key as a shared compile-time string constant.
 */
package io.ralraro.openapi.internal.stateful

const val foreignKeys = "x-foreign-keys"
