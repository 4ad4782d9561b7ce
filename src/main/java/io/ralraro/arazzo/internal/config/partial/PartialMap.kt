/* Resolves named partial profiles against their parents ("extends"), nearest values winning. */
package io.ralraro.arazzo.internal.config.partial

import io.ralraro.arazzo.internal.config.profile.ConfigException

class PartialMap<P : ConfigPartial<*, P>>(private val partials: Map<String, P>) {
    fun resolve(): Map<String, P> = partials.keys.associateWith { resolve(it) }

    /**
     * Follows the extends chain depth-first and carries the names already visited. With a extends
     * b extends a, resolve(a) calls resolve(b, {a}), which calls resolve(a, {a, b}) and throws
     * rather than recursing forever.
     */
    fun resolve(name: String, seen: Set<String> = emptySet()): P {
        if (name in seen) throw ConfigException("Profile '$name' extends itself")
        val partial = partials[name] ?: throw ConfigException("Unknown profile '$name'")
        val parent = partial.parentProfileName ?: return partial
        // The child is merged over its already resolved parent, so the child's values win.
        return partial.merge(resolve(parent, seen + name))
    }
}
