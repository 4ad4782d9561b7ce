/*
 * Fetches OAuth2 access tokens: builds the token request for the configured grant (client
 * credentials, password or JWT bearer), reading secrets from their environment variables and
 * signing client or grant assertions, then posts it as a form to the token URL (over mTLS when
 * the profile has a key store).
 */
package io.ralraro.arazzo.internal.oauth

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.oauth.token.GrantParameter
import io.ralraro.arazzo.internal.oauth.token.OAuth2TokenRequest
import io.ralraro.arazzo.internal.oauth.token.TokenResult
import io.ralraro.arazzo.internal.oauth.token.validateTokenUrl
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedJSON
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.KeyStore
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * clientConfig is used only for the mutual-TLS key store of the token connection.
 */
class TokenClient(private val clientConfig: HttpsConfiguration? = null) {
    /**
     * The client is built lazily, on its first use inside send's try block. A key store that
     * cannot be loaded therefore surfaces as a NetworkFailure and is retried on the next fetch.
     */
    private val http: HttpClient by lazy {
        // This is only the connect timeout; each request sets its own 6000 ms timeout when it is
        // built.
        HttpClient.newBuilder().connectTimeout(Duration.ofMillis(6000)).apply {
            clientConfig?.let { sslContext(sslContextOf(it)) }
        }.build()
    }

    /**
     * Building the request throws for bad configuration. requireNotNull and the signing code raise
     * IllegalArgumentException, and a malformed key raises InvalidKeySpecException; both become
     * ConfigurationFailure. Other exceptions propagate to the caller.
     */
    internal fun fetch(config: OAuth2Config, scopes: List<String> = emptyList()): TokenResult {
        val request = try {
            requestFor(config, scopes)
        } catch (e: IllegalArgumentException) {
            return TokenResult.Failure.ConfigurationFailure(e.message ?: "Invalid OAuth2 configuration")
        } catch (e: InvalidKeySpecException) {
            return TokenResult.Failure.ConfigurationFailure(e.message ?: "Invalid OAuth2 private key")
        }
        return send(request)
    }

    private fun requestFor(config: OAuth2Config, scopes: List<String>): OAuth2TokenRequest {
        val tokenUrl = requireNotNull(config.tokenUrl) { "OAuth2 token URL is missing" }
        validateTokenUrl(tokenUrl)
        val method = config.clientAuthentication.value()
        // The client ID is optional: an unset variable gives null, and the form then simply omits
        // client_id.
        val clientId = config.clientId.value().readOrNull()
        val algorithm = config.signingAlgorithm?.value()
        // The client assertion audience falls back to the token URL, and so does the grant
        // assertion's audience.
        val audience = config.clientAssertionAudience ?: tokenUrl
        // The JWT bearer grant assertion is signed here, before any network call. A missing key or
        // algorithm therefore fails as configuration, not as an endpoint error.
        val grant = when (config) {
            is ClientCredentialsFlow -> GrantParameter.ClientCredentials
            is PasswordOAuth2Config -> GrantParameter.Password(config.username.read(), config.password.read())
            is JwtBearerOAuth2Config -> config.grantAssertion.let { a ->
                GrantParameter.JwtBearer(sign(a.signingAlgorithm.value(), a.privateKey.value().read(), a.keyId, a.issuer, a.subject, a.audience ?: tokenUrl))
            }
        }
        // The client secret variable is read only for the two client-secret methods, so it may
        // stay unset for private_key_jwt or none.
        return OAuth2TokenRequest(
            tokenUrl = tokenUrl,
            clientId = clientId,
            clientSecret = if (method.requiresClientSecret()) config.clientSecret.value().read() else null,
            clientAssertion = if (method.requiresPrivateKey()) {
                val id = requireNotNull(clientId) { "OAuth2 client ID is required for private_key_jwt" }
                // Issuer and subject are both the client ID. requireNotNull on the algorithm turns
                // a missing signingAlgorithm into a ConfigurationFailure.
                sign(requireNotNull(algorithm), config.privateKey.value().read(), config.keyId, id, id, audience)
            } else null,
            scopes = scopes,
            grantParameters = grant,
            clientAuthentication = method,
            clientAssertionAudience = audience,
        )
    }

    /**
     * The form is built in order: grant fields first, then scope, then the client-authentication
     * fields, all in one mutable map.
     */
    private fun send(request: OAuth2TokenRequest): TokenResult {
        val form = request.grantParameters.formFields().toMutableMap()
        request.scopeString?.let { form["scope"] = it }
        val builder = HttpRequest.newBuilder(validateTokenUrl(request.tokenUrl)).timeout(Duration.ofMillis(6000))
            .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
        when (request.clientAuthentication) {
            // The ID and secret are form-encoded before they are joined and Base64-encoded. A
            // missing one becomes empty, so ID "app" with no secret encodes "app:".
            ClientAuthMethod.CLIENT_SECRET_BASIC -> builder.header(
                "Authorization",
                "Basic " + Base64.getEncoder().encodeToString("${enc(request.clientId.orEmpty())}:${enc(request.clientSecret.orEmpty())}".toByteArray())
            )
            ClientAuthMethod.CLIENT_SECRET_POST -> {
                request.clientId?.let { form["client_id"] = it }
                request.clientSecret?.let { form["client_secret"] = it }
            }
            // A null assertion is sent as an empty client_assertion field rather than being left
            // out.
            ClientAuthMethod.PRIVATE_KEY_JWT -> {
                request.clientId?.let { form["client_id"] = it }
                form["client_assertion_type"] = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
                form["client_assertion"] = request.clientAssertion.orEmpty()
            }
            ClientAuthMethod.NONE -> request.clientId?.let { form["client_id"] = it }
        }
        // Keys and values are each URL-encoded, so scope "read write" is sent as
        // "scope=read+write".
        val body = form.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // Any exception from sending, including timeouts and interruption, becomes a
        // NetworkFailure carrying the cause.
        val response = try {
            http.send(builder.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            return TokenResult.Failure.NetworkFailure("OAuth2 token request failed: ${e.message}", e)
        }
        // For a non-2xx status, the body is kept only if it parses as JSON; otherwise null is
        // passed.
        if (response.statusCode() !in 200..299) {
            return TokenResult.Failure.EndpointFailure(response.statusCode(), runCatching { parsedJSON(response.body()) }.getOrNull())
        }
        val json = runCatching { parsedJSONObject(response.body()) }.getOrNull()
            ?: return TokenResult.Failure.InvalidResponse("OAuth2 token endpoint did not return a JSON object")
        // Only the presence of access_token is checked here, not its type.
        if (json.jsonObject["access_token"] == null) return TokenResult.Failure.InvalidResponse("OAuth2 token response has no access_token")
        return TokenResult.Success(json)
    }

    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * Blank values count as unset. The when needs no else because EnvSecretValueSource is the only
     * subtype.
     */
    private fun SecretValueSource.readOrNull(): String? = when (this) {
        is SecretValueSource.EnvSecretValueSource -> System.getenv(name)?.takeIf { it.isNotBlank() }
    }

    /**
     * The cast cannot fail, since readOrNull handles only the environment source.
     */
    private fun SecretValueSource.read(): String = requireNotNull(readOrNull()) {
        "Environment variable '${(this as SecretValueSource.EnvSecretValueSource).name}' is not set"
    }

    /** Signs a short-lived JWT assertion with a PKCS#8 PEM private key. */
    private fun sign(algorithm: ClientAssertionSigningAlgorithm, pem: String, keyId: String?, issuer: String, subject: String, audience: String): String {
        // The "-----BEGIN ...-----" armor lines are stripped, and the MIME decoder skips line
        // breaks in the Base64 body.
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        val name = algorithm.value
        // Algorithms starting with "ES" load an EC key and all others an RSA key. Only PKCS#8
        // bodies decode; any other body raises InvalidKeySpecException.
        val key = KeyFactory.getInstance(if (name.startsWith("ES")) "EC" else "RSA").generatePrivate(PKCS8EncodedKeySpec(der))
        // Only the private key is given, because these algorithms are used here only to sign.
        val signer = when (name) {
            "RS256" -> Algorithm.RSA256(null, key as RSAPrivateKey)
            "RS384" -> Algorithm.RSA384(null, key as RSAPrivateKey)
            "RS512" -> Algorithm.RSA512(null, key as RSAPrivateKey)
            "ES256" -> Algorithm.ECDSA256(null, key as ECPrivateKey)
            "ES384" -> Algorithm.ECDSA384(null, key as ECPrivateKey)
            "ES512" -> Algorithm.ECDSA512(null, key as ECPrivateKey)
            else -> throw IllegalArgumentException("Signing algorithm $name is not supported")
        }
        val now = Instant.now()
        // Each assertion gets a fresh random jti and is valid for 300 seconds from now.
        return JWT.create().withKeyId(keyId).withIssuer(issuer).withSubject(subject).withAudience(audience)
            .withJWTId(UUID.randomUUID().toString()).withIssuedAt(now).withExpiresAt(now.plusSeconds(300)).sign(signer)
    }

    /**
     * One password opens both the store and its keys. Null trust managers leave server
     * verification to the JVM default trust.
     */
    private fun sslContextOf(config: HttpsConfiguration): SSLContext {
        val password = config.storePassword.toCharArray()
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        config.keyStore.keyStoreFile.inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}
