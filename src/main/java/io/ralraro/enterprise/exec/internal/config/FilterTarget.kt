/*
 * The one service a config update acts on: the system under test, or a dependency named by its
 * components.services entry.
 */
package io.ralraro.enterprise.exec.internal.config

sealed interface FilterTarget {
    object SystemUnderTest : FilterTarget

    data class Dependency(val name: String) : FilterTarget
}
