/*
 * Realistic strings for generated fields: a field name finds the faker members of that name
 * whatever its case and separators, and the enclosing field names put the members of the matching
 * provider first.
 */
package io.ralraro.openapi

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.StringPattern
import io.ralraro.openapi.internal.faker.FakerStringProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FakerStringProviderTest {
    private val provider = FakerStringProvider()

    @Test
    fun `field names find faker members by keyword and enclosing fields rank them`() {
        val firstNames = provider.findEntries(listOf("first_name")).orEmpty().map { it.name }
        assertTrue(firstNames.isNotEmpty() && firstNames.all { it.endsWith(".firstName") }, firstNames.toString())

        val names = provider.findEntries(listOf("name", "pokemon")).orEmpty().map { it.name }
        assertEquals("pokemon.name", names.first())
        assertTrue(provider.getFor(StringPattern(), Resolver(), listOf("city", "address"))!!.isNotBlank())
    }
}
