/*
 * Holds the picocli flags that choose one filter target, either the system under test or a named
 * dependency, and turns them into a FilterTarget.
 */
package io.ralraro.enterprise.exec.internal.config

import picocli.CommandLine

internal class FilterTargetOptions {
    @CommandLine.Option(names = ["--system-under-test"], description = ["Target systemUnderTest."])
    var systemUnderTest = false

    @CommandLine.Option(
        names = ["--dependency"],
        description = ["Target a dependency by its components.services name."],
        paramLabel = "<service-name>"
    )
    var dependency: String? = null

    /**
     * The system-under-test flag wins when set; otherwise a null dependency becomes empty text,
     * which fails requireDependencyName and throws.
     */
    fun toTarget(): FilterTarget = if (systemUnderTest) FilterTarget.SystemUnderTest else FilterTarget.Dependency(
        requireDependencyName(dependency.orEmpty())
    )
}
