/*
 * One request or response as the studio shows it: its log text, its value when there is one, and
 * a description such as "Before Fixture #1 (http) Request".
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.core.value.Value

data class IOData(val log: String, val value: Value? = null, val description: String)
