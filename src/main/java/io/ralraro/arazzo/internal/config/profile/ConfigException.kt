/* A profile setting that is missing or invalid, and the helper that demands a value. */
package io.ralraro.arazzo.internal.config.profile

class ConfigException(message: String) : IllegalArgumentException(message)

fun <T> requireValue(value: T?, path: String): T =
    value ?: throw ConfigException("Required profile value '$path' is missing")
