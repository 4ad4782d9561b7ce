/*
 * Holds helpers shared by the rules. They narrow the schemas found by ResponseCollector to named
 * component schemas and their direct properties by counting JSON pointer segments. They also
 * supply the regexes used to check names.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.examples.LocatedSchema
import io.ralraro.linter.internal.examples.ResponseCollector
import io.ralraro.linter.internal.model.SourceLocation

/**
 * Splitting on '/' counts the leading #. For example, #/components/schemas/Pet/properties/id gives
 * six parts, while pointers that are deeper or shaped differently are dropped.
 */
internal fun collectPropertySchemas(context: LintContext): List<LocatedSchema> =
    ResponseCollector.collectSchemas(context.document())
        .filter { isPropertySchemaPointer(it.location.pointer) }

/**
 * A component pointer such as #/components/schemas/Pet splits into four parts, so the result holds
 * top-level schemas plus their direct properties.
 */
internal fun collectNestedSchemas(context: LintContext): List<LocatedSchema> =
    ResponseCollector.collectSchemas(context.document())
        .filter { isComponentSchemaPointer(it.location.pointer) || isPropertySchemaPointer(it.location.pointer) }

// Matches "#/components/schemas/<name>"
internal fun isComponentSchemaPointer(pointer: String?): Boolean =
    pointer != null && pointer.startsWith("#/components/schemas/") && pointer.split('/').size == 4

// Matches "#/components/schemas/<name>/properties/<property>"
internal fun isPropertySchemaPointer(pointer: String?): Boolean =
    pointer != null && pointer.startsWith("#/components/schemas/") && pointer.split('/').size == 6 && pointer.contains("/properties/")

/**
 * A null pointer yields an empty string, which camelCaseRegex does not match because it needs a
 * leading lowercase letter.
 */
internal fun lastPointerSegment(location: SourceLocation): String =
    location.pointer?.substringAfterLast('/').orEmpty()

/**
 * Accepts a lowercase letter followed by lowercase letters, digits or underscores, so any
 * uppercase letter makes it fail.
 */
internal val snakeCaseRegex = Regex("^[a-z][a-z0-9_]*$")
internal val camelCaseRegex = Regex("^[a-z][a-zA-Z0-9]*$")
internal val camelCaseRegexAlt = Regex("^[a-z][a-zA-Z0-9]*$")
internal val leadingDigitRegex = Regex("^[0-9].*")
