/*
 * Plain data and header maps as Ralraro values: asValue for what Jackson reads from JSON (maps,
 * lists and scalars), toValues for message headers.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

fun Any?.asValue(): Value = toValue()

fun Map<String, Value>.toValues(): JSONObjectValue = JSONObjectValue(this)
