/*
 * Declares an unchecked exception with no message or cause.
 */
package io.ralraro.enterprise.exec.internal.insights

class LintServerException2 : RuntimeException()
