/*
 * Lists each non-Arazzo API once, in first-seen order, by full equality.
 */
package io.ralraro.arazzo.internal.report

fun List<ArazzoTestResultRecord>.collectDistinctApis(): List<ApiInformation> =
    filter { it.apiInformation.protocol != "Arazzo" }.map { it.apiInformation }.distinct()
