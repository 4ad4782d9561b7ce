/*
 * Supplies strings for scalar patterns by passing each request, with its resolver and path,
 * unchanged to a faker-backed string provider.
 */
package io.ralraro.openapi.service

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.pattern.ScalarType
import io.ralraro.openapi.internal.faker.FakerStringProvider

class StringProviderService(
    private val fakerService: FakerStringProvider,
) : StringProvider {
    /**
     * With no arguments, it builds its own faker provider.
     */
    constructor() : this(FakerStringProvider())

    override fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? {
        return fakerService.getFor(pattern, resolver, path)
    }
}
