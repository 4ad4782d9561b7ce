/*
 * Why a specification could not be linted: it is not a well-formed description, or its version is
 * not one the linter reads.
 */
package io.ralraro.linter.internal.openapi

enum class SpecificationStatus { INVALID, UNSUPPORTED }
