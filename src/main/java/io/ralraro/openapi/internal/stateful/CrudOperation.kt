/*
 * Maps CRUD operation names to enum values for Jackson, which writes each constant as its
 * lowercase value and reads it back through parse.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class CrudOperation(
    @JsonValue val value: String,
) {
    CREATE("create"),
    READ("read"),
    UPDATE("update"),
    DELETE("delete"),
    UPSERT("upsert"),
    ;

    companion object {
        @JsonCreator
        @JvmStatic
        fun parse(value: String): CrudOperation =
            entries.find { it.value == value }
                ?: throw IllegalArgumentException("must be one of ${entries.joinToString { it.value }}")
    }
}
