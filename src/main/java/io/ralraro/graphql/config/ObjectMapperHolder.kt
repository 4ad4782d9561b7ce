/*
 * Shared Jackson mapper with the Kotlin module registered, used by GraphQLMockOriginExtractor to
 * convert config maps.
 */
package io.ralraro.graphql.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

val objectMapper: ObjectMapper = ObjectMapper().registerKotlinModule()
