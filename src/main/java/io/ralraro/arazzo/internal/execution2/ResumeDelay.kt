/*
 * Where a selection of workflows resumes once the running flow ends: after the selected workflow
 * at an index (At), after a fixed index the run started from (Fixed), or nowhere (Immediate: no
 * selected workflow follows). normalized() gives the index of the workflow that follows as an At,
 * so At(0) and Fixed(0) both resume at index 1.
 */
package io.ralraro.arazzo.internal.execution2

sealed interface ResumeDelay {
    data class At(val index: Int) : ResumeDelay
    data object Immediate : ResumeDelay
    data class Fixed(val index: Int) : ResumeDelay

    fun normalized(): ResumeDelay = when (this) {
        is At -> At(index + 1)
        is Fixed -> At(index + 1)
        Immediate -> Immediate
    }
}
