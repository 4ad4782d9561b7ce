/*
 * Enumerates the lint server's error codes as plain constants with no properties; ordinals follow
 * declaration order, so inserting a constant mid-list shifts the ordinal of every constant after
 * it.
 */
package io.ralraro.enterprise.exec.linter.codes

enum class LintServerErrorCode {
    INVALID_REQUEST,
    UNKNOWN_PROFILE,
    SPEC_URL_NOT_ALLOWED,
    CONFIG_URL_NOT_ALLOWED,
    AUTHENTICATION_REQUIRED,
    INVALID_TOKEN,
    AUTHENTICATION_UNAVAILABLE,
    ACCESS_DENIED,
    LICENSE_DENIED,
    NOT_ACCEPTABLE,
    UNSUPPORTED_MEDIA_TYPE,
    INVALID_SPECIFICATION,
    UNSUPPORTED_SPECIFICATION,
    SPEC_TOO_LARGE,
    INTERNAL_ERROR,
    SPEC_FETCH_FAILED,
    CONFIG_INVALID,
    INVALID_CONFIG_URL,
    INVALID_CONFIG_TOKEN,
    CONFIG_UNAVAILABLE,
    CONFIG_FETCH_TIMEOUT,
    SERVICE_UNAVAILABLE,
    SPEC_FETCH_TIMEOUT,
    SERVER_NOT_READY
}
