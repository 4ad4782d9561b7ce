/*
 * A string node given to edit callbacks, with its text and JsonPointer location.
 */
package io.ralraro.enterprise.internal.json

import com.fasterxml.jackson.core.JsonPointer

data class JsonLikeStringNode<N>(val value: N, val text: String, val pointer: JsonPointer)
