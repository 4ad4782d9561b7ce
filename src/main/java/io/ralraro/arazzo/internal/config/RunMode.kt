/*
 * Chooses the configuration source for settings; SettingsLoader.forMode handles UNKNOWN the same
 * way as TEST.
 */
package io.ralraro.arazzo.internal.config

enum class RunMode {
    UNKNOWN, TEST, MOCK
}
