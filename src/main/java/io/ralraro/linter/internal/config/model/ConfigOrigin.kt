/*
 * Where a linter config came from: a local file or a central config repository.
 */
package io.ralraro.linter.internal.config.model

enum class ConfigOrigin { LOCAL, CENTRAL_REPOSITORY }
