/*
 * When a selection resumes: at a given workflow index, right away, or after a fixed delay in
 * milliseconds. normalized() turns a zero or negative fixed delay into Immediate.
 */
package io.ralraro.arazzo.internal.execution2

sealed interface ResumeDelay {
    data class At(val index: Int) : ResumeDelay
    data object Immediate : ResumeDelay
    data class Fixed(val ms: Long) : ResumeDelay

    fun normalized(): ResumeDelay = if (this is Fixed && ms <= 0) Immediate else this
}
