/* Stand-in for the outside library io.ralraro.core.config.v3.spi: written from this project's callers, called members only.
 * A plug-in that reads where a protocol's server listens from its run options of class [clazz] and type [type]. */
package io.ralraro.core.config.v3.spi

import io.ralraro.core.config.v3.ServerOrigin
import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import kotlin.reflect.KClass

abstract class TypedProtocolConfigServerExtractor<T : Any>(val clazz: KClass<T>, val type: RunOptionType) {
    abstract fun extractGlobalNetworkOrigin(configuration: T): ServerOrigin?

    abstract fun extractOverrideNetworkOrigin(configuration: IRunOptionSpecification): ServerOrigin?
}
