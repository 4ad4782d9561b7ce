/*
 * Holds key names for 'dataType' matcher definitions, visible only within this file.
 */
package io.ralraro.enterprise.internal.array

private const val dataTypeKey = "dataType"
private const val partialKey = "partial"
