/*
 * Adapts a StubServer into a plain function that takes a directory string and forwards it to
 * registerSpecDirectory.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistration

internal class SpecRegistrationFunction(private val receiver: StubServer) : Function1<String, SpecDirectoryRegistration> {
    override operator fun invoke(directory: String): SpecDirectoryRegistration = receiver.registerSpecDirectory(directory)
}
