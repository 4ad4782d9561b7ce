/*
 * Holds the message used when every known HTTP method is already declared for a path, so no 405
 * example can be made.
 */
package io.ralraro.studio.internal.core.studio.externalexamples

private const val methodNotAllowedMessage =
    "Could not generate a 405 example because all known HTTP methods are already declared for this path."
