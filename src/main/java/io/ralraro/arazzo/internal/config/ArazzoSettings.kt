/* The public name of the workflow settings (vault, security and base URL sections): Settings. */
package io.ralraro.arazzo.internal.config

typealias ArazzoSettings = Settings
