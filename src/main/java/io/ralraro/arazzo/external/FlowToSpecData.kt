/*
 * Carries a loaded flow's target spec file, serialized specification, input JSON and optional
 * settings.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.core.value.Value

import java.io.File

data class FlowToSpecData(val possibleSpecFile: File, val specification: String, val inputJson: Value, val settings: ArazzoSettings?)
