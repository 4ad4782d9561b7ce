/*
 * Finds the security mechanisms used by the HTTP steps of an Arazzo document and its referenced
 * workflows, and checks security and vault profiles for missing or invalid settings. Discovery
 * builds the workflow specification once, then reads the security schemes of each HTTP step's
 * scenario three ways: grouped by mechanism with their usages, as servers per API, and as scheme
 * names with scopes per workflow step. Profile feedback resolves each profile, gathers issues from
 * local rules and from OAuth2Validation or VaultValidation failures, and writes them as JSON keyed
 * by profile name. Validator breadcrumbs are turned into paths relative to the profile so that
 * both kinds of issue share one path format.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.config.RunMode
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.config.partial.ConfigPartial
import io.ralraro.arazzo.internal.config.partial.PartialMap
import io.ralraro.arazzo.internal.config.partial.section.ProfileSection
import io.ralraro.arazzo.internal.config.partial.security.OAuth2Validation
import io.ralraro.arazzo.internal.oauth2.SecurityPartial
import io.ralraro.arazzo.internal.config.partial.vault.VaultPartial
import io.ralraro.arazzo.internal.config.partial.vault.VaultValidation
import io.ralraro.arazzo.internal.oauth.ClientAuthMethod
import io.ralraro.arazzo.internal.oauth.OAuth2GrantType
import io.ralraro.arazzo.internal.oauth.SchemeExpander
import io.ralraro.arazzo.internal.runtime.vault.VaultConfig
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig

import java.io.File

/**
 * Returns one response with three views of the same schemes; for a step to appear in the
 * mechanisms view it must be an HttpStep whose scenario has security schemes.
 */
fun discoverArazzoSecurityMechanisms(
    rawContent: String,
    sourceFile: File,
    settings: ArazzoSettings,
    ralraroConfig: RalraroConfig,
): ArazzoSecurityDiscoveryResponse {
    val settingsLoader = SettingsLoader.forMode(ralraroConfig, sourceFile, RunMode.UNKNOWN)
    val converter = ArazzoConverter.createFromString(rawContent, sourceFile, settings, settingsLoader)
    val resolver = converter.buildSpecification()
    // Workflows from referenced dependencies are added to the document's own, so steps defined
    // elsewhere contribute mechanisms and binding entries too.
    val workflows = resolver.steps + resolver.dependencies.map(WorkflowReference::workflow)
    // Non-HTTP steps have no API scenario and are dropped here; the sequence is walked once by the
    // grouping below.
    val httpSteps = workflows
        .asSequence()
        .flatMap { workflow -> workflow.steps.asSequence() }
        .filterIsInstance<HttpStep>()

    // Groups on the mechanism value, so two steps that both use Basic share one entry, and groupBy
    // keeps first-seen order. Identical usages are removed, so two steps of the same API with
    // Basic yield a single usage under that mechanism.
    val usagesByMechanism = httpSteps
        .flatMap { step -> step.securityUsagePairs() }
        .groupBy(
            keySelector = { it.first },
            valueTransform = { it.second },
        )
        .map { (mechanism, usages) ->
            mechanism.copy(usages = usages.distinct())
        }

    // Servers come from the document's APIs and from every dependency's APIs; within one API only
    // the first server with a given URL is kept.
    val sourceServers = (converter.apiDefinitions + resolver.dependencies.flatMap { it.document.spec.apiDefinitions }).map { api ->
        ArazzoSourceServers(
            api.apiName,
            api.servers.map { ArazzoServerOption(it.first, it.second) }.distinctBy { it.url },
        )
    }

    val bindingContext = ArazzoBindingContext(
        workflows.map { workflow ->
            ArazzoBindingWorkflow(
                workflowId = workflow.workflowId,
                steps = workflow.steps.map { step ->
                    val httpStep = step as? HttpStep
                    // Non-HTTP steps, or steps whose scenario yields no security schemes, get an
                    // empty list, so every step still appears in the binding context.
                    val schemes = httpStep
                        ?.let { it.apiData.scenario(it).httpRequestPattern.securitySchemes }
                        .orEmpty()

                    // Schemes are expanded first, so a combined scheme contributes one binding per
                    // part; parts without a scheme name are dropped and duplicates removed.
                    ArazzoBindingStep(
                        stepId = step.stepId,
                        apiName = httpStep?.apiData?.apiName,
                        schemes = schemes.flatMap(SchemeExpander::expand).mapNotNull { scheme ->
                            val name = scheme.schemeName ?: return@mapNotNull null
                            ArazzoBindingScheme(name, requiredScopesOf(scheme))
                        }.distinct(),
                    )
                },
            )
        },
    )

    return ArazzoSecurityDiscoveryResponse(
        settings = settings,
        mechanisms = usagesByMechanism,
        sourceServers = sourceServers,
        bindingContext = bindingContext,
    )
}

/**
 * Each expanded scheme is paired with its mechanism and its usage; a usage is built even for
 * schemes with no mechanism, but those pairs are discarded.
 */
private fun HttpStep.securityUsagePairs(): Iterable<Pair<ArazzoSecurityMechanism, ArazzoSecurityUsage>> {
    val schemes = apiData.scenario(this).httpRequestPattern.securitySchemes
    return schemes
        .flatMap(SchemeExpander::expand)
        .mapNotNull { scheme ->
            val usage = securityUsageOf(scheme, apiData.apiName)
            // Schemes without a mechanism (no security) are skipped
            securityMechanismOf(scheme)?.let { mechanism -> mechanism to usage }
        }
}

/**
 * Maps a scheme to a grouping key: OAuth2 and OpenID Connect share the "oauth2" id, and any other
 * scheme class gets an id from its class name, so distinct unsupported classes stay in separate
 * groups.
 */
private fun securityMechanismOf(scheme: OpenAPISecurityScheme): ArazzoSecurityMechanism? =
    when (scheme) {
        is NoSecurityScheme -> null
        is BasicAuthSecurityScheme -> ArazzoSecurityMechanism("basic", "Basic")
        is APIKeyInHeaderSecurityScheme,
        is APIKeyInQueryParamSecurityScheme -> ArazzoSecurityMechanism("apiKey", "API key")
        is BearerSecurityScheme -> when (scheme.authentication) {
            is BearerAuthentication.HttpBearer -> ArazzoSecurityMechanism("bearer", "Bearer token")
            is BearerAuthentication.OAuth2,
            is BearerAuthentication.OpenIdConnect -> ArazzoSecurityMechanism("oauth2", "OAuth2 / OpenID Connect")
        }
        else -> ArazzoSecurityMechanism(
            id = "unsupported:${scheme.javaClass.simpleName}",
            label = "Unsupported ${scheme.javaClass.simpleName}",
            false,
        )
    }

/**
 * Describes how one API uses a scheme: API keys record their parameter name and whether it goes in
 * a header or the query, and OAuth2 records token URLs per grant type.
 */
private fun securityUsageOf(scheme: OpenAPISecurityScheme, apiName: String): ArazzoSecurityUsage =
    when (scheme) {
        is BasicAuthSecurityScheme -> ArazzoSecurityUsage("HTTP Basic", source = apiName)
        is APIKeyInHeaderSecurityScheme -> ArazzoSecurityUsage(
            "API key",
            parameterName = scheme.name,
            location = "header",
            source = apiName,
        )
        is APIKeyInQueryParamSecurityScheme -> ArazzoSecurityUsage(
            "API key",
            parameterName = scheme.name,
            location = "query",
            source = apiName,
        )
        is BearerSecurityScheme -> when (val auth = scheme.authentication) {
            is BearerAuthentication.HttpBearer -> ArazzoSecurityUsage("HTTP Bearer", source = apiName)
            is BearerAuthentication.OAuth2 -> {
                // Only the client credentials and password flows are read, and blank token URLs
                // are left out; a blank client-credentials URL with a non-blank password URL gives
                // a map holding only PASSWORD.
                val flowTokenUrls = buildMap {
                    auth.flows?.clientCredentials?.tokenUrl?.takeIf(String::isNotBlank)?.let {
                        put(OAuth2GrantType.CLIENT_CREDENTIALS, it)
                    }
                    auth.flows?.password?.tokenUrl?.takeIf(String::isNotBlank)?.let {
                        put(OAuth2GrantType.PASSWORD, it)
                    }
                }

                // The default token URL comes only from client credentials, so a password-only
                // flow leaves it null while still listing the password URL in flowTokenUrls.
                val tokenUrl = flowTokenUrls[OAuth2GrantType.CLIENT_CREDENTIALS]

                ArazzoSecurityUsage(
                    description = auth.description?.takeIf(String::isNotBlank) ?: "OAuth2",
                    defaultTokenUrl = tokenUrl,
                    source = apiName,
                    flowTokenUrls = flowTokenUrls,
                )
            }
            is BearerAuthentication.OpenIdConnect -> ArazzoSecurityUsage(
                description = auth.description?.takeIf(String::isNotBlank) ?: "OpenID Connect",
                openIdConnectUrl = auth.openIdConnectUrl,
                source = apiName,
                recommendedJwtBearer = true,
            )
        }
        else -> ArazzoSecurityUsage("Unsupported scheme", source = apiName)
    }

/**
 * For OAuth2 the explicitly required scopes are merged with every scope declared in all four
 * flows, then deduplicated; required [read] with client-credentials scopes {read, write} gives
 * [read, write]. Non-bearer schemes give an empty list.
 */
private fun requiredScopesOf(scheme: OpenAPISecurityScheme): List<String> =
    when (val auth = (scheme as? BearerSecurityScheme)?.authentication) {
        is BearerAuthentication.OAuth2 -> buildList {
            addAll(auth.requiredScopes)
            addAll(
                listOfNotNull(
                    auth.flows?.clientCredentials,
                    auth.flows?.password,
                    auth.flows?.implicit,
                    auth.flows?.authorizationCode,
                ).flatMap { flow -> flow.scopes?.keys.orEmpty() },
            )
        }
        is BearerAuthentication.OpenIdConnect -> auth.requiredScopes
        else -> emptyList()
    }.distinct()

/**
 * Produces an object with "security" and "vault" members, each mapping a profile name to its
 * feedback.
 */
private fun ArazzoSettings.profileFeedback(): JsonNode = withMappers { jsonMapper, _ ->
    jsonMapper.createObjectNode().apply {
        set<ObjectNode>(
            "security",
            securityProfiles.profileFeedback(jsonMapper) { name, profile -> securityProfileIssues(name, profile) },
        )
        set<ObjectNode>(
            "vault",
            vaultProfiles.profileFeedback(jsonMapper) { name, profile -> vaultProfileIssues(name, profile) },
        )
    }
}

/**
 * A null section gives an empty object; otherwise each resolved profile gets an entry with its
 * completeness, effective values, issue list and joined error text.
 */
private fun <P : ConfigPartial<*, P>> ProfileSection<P>?.profileFeedback(
    jsonMapper: ObjectMapper,
    issuesFor: (String, P) -> List<ProfileFeedbackIssue>,
): JsonNode {
    val partials = this?.profiles.orEmpty()
    return jsonMapper.createObjectNode().apply {
        PartialMap(partials).resolve().forEach { (name, partial) ->
            val issues = issuesFor(name, partial)
            // Messages are joined with "; ", so "Choose a grant type." and "Choose a client
            // authentication method." become one error string; with no issues the result is blank,
            // becomes null, and no "error" key is written.
            val message = issues.joinToString("; ") { it.message }.takeIf(String::isNotBlank)
            set<ObjectNode>(
                name,
                jsonMapper.createObjectNode().apply {
                    // A profile is complete exactly when no issue was found.
                    put("complete", issues.isEmpty())
                    set<JsonNode>("effective", jsonMapper.valueToTree(partial))
                    set<JsonNode>("issues", jsonMapper.valueToTree(issues))
                    if (message != null) put("error", message)
                },
            )
        }
    }
}

/**
 * Issues are collected in a fixed order: a missing method, OAuth2 grant and client rules, Basic
 * credentials, client or mTLS checks, then profile validation, and finally deduplicated.
 */
private fun securityProfileIssues(name: String, partial: SecurityPartial): List<ProfileFeedbackIssue> {
    val issues = mutableListOf<ProfileFeedbackIssue>()
    val hasCredentialScheme = partial.oauth2 != null ||
        partial.basic != null ||
        partial.bearer != null ||
        partial.apiKey != null ||
        partial.mtls != null
    if (!hasCredentialScheme) {
        issues += ProfileFeedbackIssue("security", "Choose an authentication method for this profile.")
    }

    val oauth2 = partial.oauth2
    if (oauth2 != null) {
        // Only the first matching branch applies, so the check for stray username or password runs
        // only when a grant type other than PASSWORD or JWT_BEARER is set.
        when {
            oauth2.grantType == null -> issues += ProfileFeedbackIssue(
                "security.oauth2.grantType",
                "Choose a grant type.",
            )
            oauth2.grantType == OAuth2GrantType.PASSWORD -> {
                if (oauth2.username == null) issues += ProfileFeedbackIssue(
                    "security.oauth2.username",
                    "Add a username credential.",
                )
                if (oauth2.password == null) issues += ProfileFeedbackIssue(
                    "security.oauth2.password",
                    "Add a password credential.",
                )
            }
            oauth2.grantType == OAuth2GrantType.JWT_BEARER -> {
                val assertion = oauth2.grantAssertion
                // Without any assertion only issuer and subject are reported; the signing
                // algorithm is checked only once an assertion object exists.
                if (assertion == null) {
                    issues += ProfileFeedbackIssue(
                        "security.oauth2.grantAssertion.issuer",
                        "Add a grant assertion issuer.",
                    )
                    issues += ProfileFeedbackIssue(
                        "security.oauth2.grantAssertion.subject",
                        "Add a grant assertion subject.",
                    )
                } else {
                    if (assertion.issuer.isNullOrBlank()) issues += ProfileFeedbackIssue(
                        "security.oauth2.grantAssertion.issuer",
                        "Add a grant assertion issuer.",
                    )
                    if (assertion.subject.isNullOrBlank()) issues += ProfileFeedbackIssue(
                        "security.oauth2.grantAssertion.subject",
                        "Add a grant assertion subject.",
                    )
                    if (assertion.signingAlgorithm == null) issues += ProfileFeedbackIssue(
                        "security.oauth2.grantAssertion.signingAlgorithm",
                        "Choose a grant assertion signing algorithm.",
                    )
                }
            }
            oauth2.username != null || oauth2.password != null -> {
                if (oauth2.username != null) issues += ProfileFeedbackIssue(
                    "security.oauth2.username",
                    "Username credentials require the Password grant.",
                )
                if (oauth2.password != null) issues += ProfileFeedbackIssue(
                    "security.oauth2.password",
                    "Password credentials require the Password grant.",
                )
            }
        }

        // A signing algorithm is required only when the client authenticates with PRIVATE_KEY_JWT.
        if (oauth2.clientAuthentication == null) {
            issues += ProfileFeedbackIssue(
                "security.oauth2.clientAuthentication",
                "Choose a client authentication method.",
            )
        } else if (
            oauth2.clientAuthentication == ClientAuthMethod.PRIVATE_KEY_JWT &&
            oauth2.signingAlgorithm == null
        ) {
            issues += ProfileFeedbackIssue(
                "security.oauth2.signingAlgorithm",
                "Choose a client assertion signing algorithm.",
            )
        }

        // A null grant type also counts as not JWT_BEARER, so an assertion next to a missing grant
        // type is flagged here as well.
        if (oauth2.grantType != OAuth2GrantType.JWT_BEARER && oauth2.grantAssertion != null) {
            issues += ProfileFeedbackIssue(
                "security.oauth2.grantAssertion",
                "Grant assertion settings require the JWT Bearer grant.",
            )
        }
    }

    val basic = partial.basic
    if (basic != null) {
        if (basic.username == null) issues += ProfileFeedbackIssue(
            "security.basic.username",
            "Add a Basic username credential.",
        )
        if (basic.password == null) issues += ProfileFeedbackIssue(
            "security.basic.password",
            "Add a Basic password credential.",
        )
    }

    // A profile that cannot be turned into a client config yet is only checked for a missing keystore
    val client = runCatching { partial.toSecurityConfig() }.getOrNull()
    val mtls = partial.mtls
    // Only one branch runs: when conversion succeeds the client config is validated, and the
    // keystore check applies only to profiles that fail conversion but have mTLS settings.
    when {
        client != null -> (OAuth2Validation.validateClient(mapOf(name to client)) as? Result.Failure)?.let { failure ->
            issues += failure.toProfileIssues(name)
        }
        mtls != null -> {
            val keyStore = mtls.keyStore
            // A null keyStore makes both checks true, so mTLS with no keystore section reports the
            // issue; it is raised only when both location and certificate directory are blank.
            if (keyStore?.keyStoreLocation.isNullOrBlank()) {
                if (keyStore?.certificateDirectory.isNullOrBlank()) {
                    issues += ProfileFeedbackIssue(
                        "security.mtls.keyStoreLocation",
                        "Choose a keystore file or certificate directory.",
                    )
                }
            }
        }
    }

    (OAuth2Validation.validateProfile(mapOf(name to partial)) as? Result.Failure)?.let { failure ->
        issues += failure.toProfileIssues(name)
    }

    // Validators can report a path and message already added by the local rules, so only the first
    // issue for each pair is kept.
    return issues.distinctBy { it.path to it.message }
}

/**
 * Reports a wrong provider, a missing URL, and any failures VaultValidation finds in a config
 * built from the profile.
 */
private fun vaultProfileIssues(name: String, partial: VaultPartial): List<ProfileFeedbackIssue> {
    val issues = mutableListOf<ProfileFeedbackIssue>()
    // The comparison is exact, so a null type or a different spelling or case is reported.
    if (partial.type != "hashicorp") {
        issues += ProfileFeedbackIssue("vault.type", "Choose the Vault provider.")
    }
    if (partial.url.isNullOrBlank()) {
        issues += ProfileFeedbackIssue("vault.url", "Enter the Vault server URL.")
    }

    // Without an explicit secret the token is taken from VAULT_TOKEN
    val token = partial.secret?.let { secret ->
        ConfigValue.ConfigValueUnset(secret)
    } ?: ConfigValue.ConfigValueHolder("VAULT_TOKEN")

    (VaultValidation.validate(
        mapOf(
            name to VaultConfig(
                url = partial.url?.takeIf(String::isNotBlank) ?: "http://localhost",
                port = partial.port,
                namespace = partial.namespace,
                path = partial.path,
                token = token,
            ),
        ),
    ) as? Result.Failure)?.let { failure ->
        issues += failure.toProfileIssues(name)
    }

    // Removes repeats between the local URL check and validator output that share path and
    // message.
    return issues.distinctBy { it.path to it.message }
}

/**
 * Turns each validator failure detail into an issue whose path is relative to the profile's
 * "profiles.<name>" breadcrumb.
 */
private fun Result.Failure.toProfileIssues(name: String): List<ProfileFeedbackIssue> =
    toMatchFailureDetailList().map { details ->
        val profileCrumb = "profiles.$name"
        // With breadcrumbs [security, profiles.p1, oauth2, tokenUrl] the index is 1 and the path
        // is "oauth2.tokenUrl"; when that crumb is last, nothing follows it and the fallback runs.
        val profileIndex = details.breadCrumbs.indexOf(profileCrumb)
        val pathFromFragment = if (profileIndex >= 0) {
            details.breadCrumbs.drop(profileIndex + 1).takeIf { it.isNotEmpty() }?.joinToString(".")
        } else {
            null
        } ?: run {
            // Falls back to the part after the profile crumb, else the reversed part before it
            val path = details.breadCrumbs.joinToString(".")
            // Joined breadcrumbs [oauth2, security.profiles.p1] give
            // "oauth2.security.profiles.p1"; no text follows the crumb, so the prefix
            // "oauth2.security" is reversed to "security.oauth2". When the crumb is absent both
            // parts are empty and the path is null.
            val prefix = path.substringBefore(".$profileCrumb", "").trim('.')
            val suffix = path.substringAfter("$profileCrumb.", "").trim('.')
            suffix.takeIf { it.isNotBlank() } ?: prefix
                .split('.')
                .filter { it.isNotBlank() }
                .asReversed()
                .joinToString(".")
                .takeIf { it.isNotBlank() }
        }

        // Only the first error message of each detail is kept; a detail without messages gets a
        // generic message.
        ProfileFeedbackIssue(
            path = pathFromFragment,
            message = details.errorMessages.firstOrNull() ?: "Profile configuration is invalid.",
        )
    }
