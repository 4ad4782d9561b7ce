/*
 * Holds one issuer and its JWKS URL as a pair of required picocli options. The descriptions expect
 * both flags to be repeated together, once for each trusted issuer.
 */
package io.ralraro.enterprise.exec.internal.insights

import picocli.CommandLine

class JwtIssuerOptions {
    @CommandLine.Option(
        names = ["--jwt-issuer"],
        required = true,
        description = ["Trusted JWT issuer. Repeat with --jwt-jwks-url for each issuer."]
    )
    lateinit var issuer: String

    @CommandLine.Option(
        names = ["--jwt-jwks-url"],
        required = true,
        description = ["JWKS URL for this issuer. Repeat with --jwt-issuer for each issuer."]
    )
    lateinit var jwksUrl: String
}
