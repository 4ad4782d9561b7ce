/*
 * Lists the two modes: mounting an empty service, or rejecting.
 */
package io.ralraro.openapi.internal.stateful

internal enum class ServiceMountMode {
    MOUNT_EMPTY_SERVICE,
    REJECT,
}
