/*
 * Classifies nodes; the transform recurses only into OBJECT and ARRAY.
 */
package io.ralraro.enterprise.internal.json

enum class NodeKind {
    NULL, ARRAY, OBJECT, STRING, NUMBER, BOOLEAN, UNKNOWN
}
