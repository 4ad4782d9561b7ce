/*
 * Names the license states, each serialized by Jackson and by toMap as its lowercase value rather
 * than the constant name.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonValue

enum class LicenseStatus(@JsonValue val value: String) {
    VALID("valid"),
    UNAVAILABLE("unavailable"),
    INVALID("invalid"),
    INSUFFICIENT("insufficient"),
}
