/* no-ambiguous-paths and no-credentials-in-path-parameters. */
package io.ralraro.linter.internal.rules

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PathRulesTest {
    /**
     * Each path becomes a quoted key with an empty path item, indented two spaces under paths. For
     * example, paths("/a") ends in "paths:\n  '/a': {}\n".
     */
    private fun paths(vararg paths: String) =
        "openapi: 3.0.3\ninfo: {title: t, version: '1'}\npaths:\n" + paths.joinToString("") { "  '$it': {}\n" }

    @Test
    fun `a template segment matches any segment of a path with as many segments`() {
        // Pointers escape "/" as "~1". The first path, /users/{id}, is not reported; only the
        // later ones that clash with it are. The trailing-slash /users/me/ is not reported, and
        // neither is /users/{}/x or /users/a/x. So empty braces do not count as a template
        // segment.
        assertEquals(
            listOf("#/paths/~1users~1me", "#/paths/~1users~1{name}"),
            findings("no-ambiguous-paths", paths("/users/{id}", "/users/me", "/users/{name}", "/users/me/", "/users/{}/x", "/users/a/x")),
        )
    }

    @Test
    fun `credential names of path parameters are reported, whatever their case`() {
        // The raw string writes ${'$'} to get a literal $ref. Parameters sit at both path and
        // operation level, and client_secret is defined only under components.
        val document = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /a/{Token}/{userToken}:
                parameters:
                  - {name: Token, in: path, required: true}
                get:
                  parameters:
                    - {${'$'}ref: '#/components/parameters/Secret'}
                    - {name: userToken, in: path, required: true}
                    - {name: password, in: query}
            components:
              parameters:
                Secret: {name: client_secret, in: path, required: true}
        """
        // Token is matched regardless of case and is reported at the path-level parameter's name
        // (index 0). userToken is not reported. Neither is the query parameter password. The
        // referenced client_secret is reported where the component defines it, not at the
        // operation's $ref.
        assertEquals(
            listOf("#/paths/~1a~1{Token}~1{userToken}/parameters/0/name", "#/components/parameters/Secret/name"),
            findings("no-credentials-in-path-parameters", document),
        )
    }
}
