/*
 * Declares an empty MergeDefaults class with no members or behavior.
 */
package io.ralraro.arazzo.internal.merge

class MergeDefaults
