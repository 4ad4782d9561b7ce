/*
 * Decides whether a file is an Arazzo specification in two stages: a cheap suffix check on the
 * path, then parsing the file and looking for a top-level arazzo key, so a file like pets.yaml is
 * rejected without being read.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import java.io.File

fun isArazzoSpecFile(file: File): Boolean {
    val path = file.path
    val isCandidate = path.endsWith(".arazzo.yaml") || path.endsWith(".arazzo.yml") || path.endsWith(".arazzo.json")
    if (!isCandidate) return false

    // Only a JSON object with a top-level "arazzo" key qualifies; unreadable files do not
    return runCatching {
        val json = readValue(file) as JSONObjectValue
        json.jsonObject.containsKey("arazzo")
    }.getOrDefault(false)
}
