/*
 * Declares an empty class with no members, state or behaviour.
 */
package io.ralraro.openapi.internal.node

class NodeHelpers
