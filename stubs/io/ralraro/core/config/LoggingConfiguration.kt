/* Stand-in for the outside library io.ralraro.core.config (logging settings): written from this project's callers, called
 * members only. Whether a logger made by newLogger shows debug output. */
package io.ralraro.core.config

class LoggingConfiguration(val debug: Boolean) {
    companion object {
        class LoggingFromOpts(val debug: Boolean)

        fun from(opts: LoggingFromOpts): LoggingConfiguration = LoggingConfiguration(opts.debug)
    }
}
