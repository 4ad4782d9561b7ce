/*
 * The requests and responses of one test as the studio shows them, index-aligned: a null entry is
 * an empty slot.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.dto.mock.IOData

data class TestData(val request: List<IOData?>, val response: List<IOData?>)
