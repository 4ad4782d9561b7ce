/*
 * Edits a Ralraro version 3 YAML configuration in memory and writes it back atomically, refusing
 * to write if the file changed after it was read. The constructor hashes, parses and validates the
 * file once. Each public operation then mutates the shared Jackson tree `root` and calls `save`,
 * which re-validates, renders the tree, checks the hash again, writes a temporary file beside the
 * config and moves it over the original. Service edits first go through `resolveServiceTarget`,
 * which follows `$ref` links from `systemUnderTest` or a dependency to the `components.services`
 * and `components.runOptions` entries. Some operations return the new hash, so a caller can pass
 * it as `expectedConfigSha256` to a later editor.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * `expectedConfigSha256` makes construction fail unless the file still has that hash.
 * `beforeAtomicReplace` receives the canonical config file inside `save`, just before the final
 * hash check and the move. Every save compares the file against the hash taken at construction.
 * After a save changes the content, a second save on the same instance fails, so each further edit
 * needs a new editor.
 */
internal class RalraroConfigEditor(
    private val configFile: File,
    expectedConfigSha256: String? = null,
    private val validator: RalraroConfigValidator = RalraroConfigValidator(),
    private val beforeAtomicReplace: (File) -> Unit = {}
) {
    // Shared by all instances; the lock is static because the validator reads a JVM-wide system
    // property.
    private companion object {
        val yamlMapper: ObjectMapper = jacksonYamlMapper()
        val validationLock = Any()
        val URL_PATTERN = Regex("^[A-Za-z][A-Za-z0-9+.-]*://.*")
    }

    // Resolving symlinks means the hash, the temporary file and the move all act on the real file
    // and its real directory.
    private val canonicalConfig = configFile.absoluteFile.canonicalFile
    private val originalConfigSha256: String
    private val root: ObjectNode

    init {
        require(canonicalConfig.isFile) { "${canonicalConfig.path} is not a readable configuration file." }
        // Taken before parsing, so every later check compares against the exact bytes that were
        // parsed.
        originalConfigSha256 = ConfigFileIdentity.sha256(canonicalConfig)
        // A null expectation skips this comparison.
        require(expectedConfigSha256 == null || expectedConfigSha256 == originalConfigSha256) {
            "${canonicalConfig.path} changed after update was prepared; config was not written."
        }
        // A YAML list or scalar at the top level is rejected here.
        root = (yamlMapper.readTree(canonicalConfig) as? ObjectNode)
            ?: throw IllegalArgumentException("${canonicalConfig.path} does not contain a YAML object.")
        // The schema check runs before the version check. A missing `version` reads as 0 and so
        // fails the version rule.
        validate(root)
        require(root.path("version").asInt() == 3) {
            "${canonicalConfig.path} must be a Ralraro version 3 configuration."
        }
    }

    // Adds a dependency as three components named from its name (for example, `orders` gives
    // service `orders`, run options `ordersMock` and source `ordersSource`), plus a
    // `dependencies.services` entry that references them. Adding an identical dependency again is
    // a no-op that returns the original hash without writing.
    fun addDependency(dependency: DependencyInput): String {
        require(dependency.name != "systemUnderTest") {
            "systemUnderTest is reserved and cannot be used as a dependency name."
        }
        // `objectAt` creates any missing section, but throws if the path already holds a
        // non-object.
        val services = objectAt("/components/services")
        val runOptions = objectAt("/components/runOptions")
        val sources = objectAt("/components/sources")
        val runOptionsName = "${dependency.name}Mock"
        val sourceName = "${dependency.name}Source"

        // A service with the same name is accepted only if its spec, run options and dependency
        // entry match what this call would create.
        if (services.has(dependency.name)) {
            require(existingDependencyMatches(dependency, services.path(dependency.name), runOptionsName)) {
                "Dependency ${dependency.name} already exists with different configuration."
            }
            return originalConfigSha256
        }
        // These collision checks ensure a new dependency never overwrites existing components.
        require(!runOptions.has(runOptionsName)) { "Run-options component $runOptionsName already exists." }
        require(!sources.has(sourceName)) { "Source component $sourceName already exists." }
        // The search covers every `specs` array in the whole config, with paths resolved against
        // the config directory.
        require(!containsSpecification(dependency.specification)) {
            "Specification ${dependency.specification.path} is already configured as a dependency."
        }

        // Generated nodes are built relative to the directory that holds the config file.
        val generator = RalraroConfigGenerator(canonicalConfig.parentFile)
        // The first definition's source in the generated service is replaced by a reference to the
        // new shared source component.
        val service = generator.dependencyServiceNode(dependency) as ObjectNode
        (service.at("/definitions/0/definition/source") as ObjectNode)
            .put("\$ref", "#/components/sources/$sourceName")
        sources.set<JsonNode>(sourceName, generator.localSourceNode())
        services.set<JsonNode>(dependency.name, service)
        runOptions.set<JsonNode>(
            runOptionsName,
            generator.dependencyRunOptionsNode(dependency, "localhost", 8090)
        )
        // `withObject` and `withArray` create `dependencies` and its `services` array when absent.
        // The entry pairs the service reference with the run-options reference.
        root.withObject("/dependencies").withArray("services").addObject().putObject("service")
            .put("\$ref", "#/components/services/${dependency.name}")
            .putObject("runOptions")
            .put("\$ref", "#/components/runOptions/$runOptionsName")

        return save()
    }

    // Sets the OpenAPI filter only when none exists. Repeating the same value is accepted, but the
    // file is still rewritten. Returns the shared-component warning, not a hash.
    fun setFilter(target: FilterTarget, filter: String): String? {
        require(filter.isNotBlank()) { "--filter must not be blank." }
        val resolved = resolveServiceTarget(target)
        // `get` returns null when the field is absent, so `current` is null only when no filter is
        // set.
        val current = resolved.openApi.get("filter")?.asText()
        require(current == null || current == filter) {
            "${resolved.label} already has filter '$current'. Remove it before setting a different filter."
        }
        if (current == null) resolved.openApi.put("filter", filter)
        // Saves even when nothing changed, so validation and the hash check still run.
        save()
        return resolved.warning
    }

    // Removing a filter that is absent still rewrites the file.
    fun removeFilter(target: FilterTarget): String? {
        val resolved = resolveServiceTarget(target)
        resolved.openApi.remove("filter")
        save()
        return resolved.warning
    }

    // Adds a named scheme under the selected spec's entry in the OpenAPI run options. An identical
    // scheme is accepted, but one with a different type or token is rejected.
    fun addSecurityScheme(input: SecuritySchemeConfigInput): SecuritySchemeUpdateResult {
        require(input.type in supportedSecuritySchemeTypes) {
            "Unsupported security scheme type '${input.type}'. Supported types: ${supportedSecuritySchemeTypes.joinToString()}."
        }
        require(input.schemeName.isNotBlank()) { "Security scheme name must not be blank." }
        require(input.token.isNotBlank()) { "Security token must not be blank." }

        val target = resolveServiceTarget(input.target)
        // May assign an id to a spec in the service definition (`changed` is true). That edit must
        // be saved even when the scheme already exists.
        val specification = configuredSpecification(target.service, input.specificationIdOrPath)
        val specificationId = specification.id
        // Reuses the `openapi.specs` entry whose `spec.id` matches. Otherwise it appends `{spec:
        // {id}}`, creating the `specs` array if needed.
        val spec = target.openApi.withArray("specs").firstOrNull { entry ->
            entry.path("spec").path("id").asText() == specificationId
        }?.path("spec") as? ObjectNode ?: target.openApi.withArray("specs").addObject().putObject("spec")
            .put("id", specificationId)
        val schemes = spec.withObject("securitySchemes")
        val current = schemes[input.schemeName]
        // An identical scheme needs no edit. If an id was generated, the tree still changed and is
        // saved.
        if (current != null) {
            require(current.path("type").asText() == input.type && current.path("token").asText() == input.token) {
                "Security scheme '${input.schemeName}' already has different configuration."
            }
            return if (specification.changed) {
                SecuritySchemeUpdateResult(changed = true, warning = target.warning, configIdentity = save())
            } else {
                // Nothing is written here, but the file must still match so that the returned
                // original hash is accurate.
                require(ConfigFileIdentity.sha256(canonicalConfig) == originalConfigSha256) {
                    "${canonicalConfig.path} changed while update was being prepared; config was not written."
                }
                SecuritySchemeUpdateResult(changed = false, warning = target.warning, configIdentity = originalConfigSha256)
            }
        }

        schemes.putObject(input.schemeName)
            .put("type", input.type)
            .put("token", input.token)
        return SecuritySchemeUpdateResult(
            changed = true,
            warning = target.warning,
            configIdentity = save()
        )
    }

    // Rewrites relative source and example directories to canonical absolute paths against
    // `configDirectory`, not the config file's own directory. It then points the governance report
    // at `reportDirectory` and saves in place. For example, with `/work` a source directory of
    // `specs` becomes `/work/specs`.
    fun prepareMcpRun(configDirectory: File, reportDirectory: File) {
        canonicalizeMcpSourceDirectories(root, configDirectory)
        canonicalizeMcpExampleDirectories(root, configDirectory)
        // Creates the `ralraro.governance.report` chain when it is absent.
        objectAt("/ralraro/governance/report").put("outputDirectory", reportDirectory.path)
        save()
    }

    // Follows references from a selection to its components. For example, the selection `{$ref:
    // "#/components/services/api"}`, whose component has `runOptions: {$ref:
    // "#/components/runOptions/apiTest"}`, yields `components.runOptions.apiTest.openapi` as
    // `openApi`. Inline services and inline run options are rejected.
    private fun resolveServiceTarget(target: FilterTarget): ResolvedFilterTarget {
        val service = when (target) {
            FilterTarget.SystemUnderTest -> root.at("/systemUnderTest/service")
            is FilterTarget.Dependency -> dependencySelection(target.name)
        } as? ObjectNode ?: throw IllegalArgumentException("The selected service is not represented by a supported service object.")

        val serviceReference = service.path("\$ref").asText().takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The selected service must use a components.services reference.")
        val componentService = resolveComponentReference(serviceReference, "services")
        // Run options may sit on the selection or on the service component. When both are present
        // they must be structurally equal JSON nodes.
        val serviceRunOptions = service.path("runOptions").takeUnless { it.isMissingNode }
        val componentRunOptions = componentService.path("runOptions").takeUnless { it.isMissingNode }
        if (serviceRunOptions != null && componentRunOptions != null) {
            require(serviceRunOptions == componentRunOptions) {
                "The selected service has ambiguous runOptions references."
            }
        }
        val runOptionsNode = serviceRunOptions ?: componentRunOptions
            ?: throw IllegalArgumentException("The selected service does not reference runOptions.")
        val runOptionsReference = runOptionsNode.path("\$ref").asText().takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The selected service must use a components.runOptions reference.")
        val runOptions = resolveComponentReference(runOptionsReference, "runOptions")
        // The run-options object must have exactly one key, `openapi`. A missing or extra protocol
        // produces the error.
        val protocols = runOptions.properties().map { it.key }
        require(protocols == listOf("openapi")) {
            "The selected service has unsupported or ambiguous runOptions protocols: ${
                protocols.joinToString().ifBlank { "none" }
            }. This update requires exactly one OpenAPI run option."
        }
        val openApi = runOptions.path("openapi") as? ObjectNode
            ?: throw IllegalArgumentException("The selected service does not have editable OpenAPI runOptions.")

        // The returned nodes are shared components, so edits reach every selection counted here.
        // The warning reports that count when it exceeds one.
        val referenceCount = countReferences(serviceReference, runOptionsReference)
        val label = when (target) {
            FilterTarget.SystemUnderTest -> "systemUnderTest"
            is FilterTarget.Dependency -> "Dependency ${target.name}"
        }
        val warning = if (referenceCount > 1) {
            "$label shares its service or runOptions component; this change affects all $referenceCount references."
        } else null
        return ResolvedFilterTarget(label, componentService, openApi, warning)
    }

    // Finds a dependency by the last segment of its `components.services` reference; any other
    // naming is ignored. With duplicate entries the first one wins. Entries that do not reference
    // a service component are left out of both the match and the available list.
    private fun dependencySelection(name: String): JsonNode {
        val services = root.at("/dependencies/services") as? ArrayNode
            ?: throw IllegalArgumentException("No dependencies are configured.")
        val available = services.mapNotNull { service ->
            componentName(service.at("/service/\$ref").asText())
        }.distinct().sorted()
        services.firstOrNull { service ->
            componentName(service.at("/service/\$ref").asText()) == name
        }?.let { return it.path("service") }
        throw IllegalArgumentException(
            "Dependency $name was not found. Available dependencies: ${available.joinToString().ifBlank { "none" }}."
        )
    }

    // Collects every spec across the service's definitions, each with its own source directory,
    // and requires the selector to match exactly one. Before `ensureId` may adopt a path as the
    // id, it checks that no other spec already uses that id. For example, a spec `a.yaml` without
    // an id is rejected when another spec has `id: a.yaml`.
    private fun configuredSpecification(service: ObjectNode, selector: String): ResolvedConfiguredSpecification {
        val all = service.path("definitions").flatMap { definition ->
            val specs = definition.path("definition").path("specs") as? ArrayNode ?: return@flatMap emptyList()
            val sourceDirectory = sourceDirectory(definition)
            specs.mapIndexed { index, specification -> ConfiguredSpecification(specs, index, specification, sourceDirectory) }
        }
        val matches = all.filter { specification -> specification.matches(selector) }
        require(matches.isNotEmpty()) { "Specification '$selector' is not configured for this service." }
        require(matches.size == 1) {
            "Specification '$selector' matches multiple configured specifications; use a unique spec id or path."
        }
        val match = matches.single()
        val initialId = match.idOrPath()
        require(all.none { specification -> specification !== match && specification.hasId(initialId) }) {
            "Specification '$selector' cannot use id '$initialId'; another configured specification already uses it."
        }
        return match.ensureId()
    }

    // Spec paths in a definition are relative to the `filesystem.directory` of its source
    // component, and that directory is itself resolved against the config directory when relative.
    // For example, a config in `/p` with directory `contracts` gives `/p/contracts`. A missing
    // reference or directory falls back to the config directory.
    private fun sourceDirectory(definition: JsonNode): File {
        val sourceReference = definition.path("definition").path("source").path("\$ref").asText()
        if (sourceReference.isBlank()) return canonicalConfig.parentFile
        val source = resolveComponentReference(sourceReference, "sources")
        val directory = source.path("filesystem").path("directory").asText().takeIf(String::isNotBlank)
            ?: return canonicalConfig.parentFile
        val directoryFile = File(directory)
        return (if (directoryFile.isAbsolute) directoryFile else canonicalConfig.parentFile.resolve(directoryFile))
            .canonicalFile
    }

    // Wraps one element of a definition's `specs` array: a plain path string, an object, or an
    // object wrapped in `spec`. It keeps the array and the index so that a string element can be
    // replaced.
    private inner class ConfiguredSpecification(
        private val definitions: ArrayNode,
        private val index: Int,
        private val configured: JsonNode,
        private val sourceDirectory: File
    ) {
        private val spec = configured.path("spec").takeUnless { it.isMissingNode } ?: configured

        val id = spec.path("id").asText().takeIf(String::isNotBlank)
        /**
         * A string element is its own path and never has an id.
         */
        val path = if (configured.isTextual) configured.asText()
            else spec.path("path").asText().takeIf(String::isNotBlank)

        // A selector matches by id, by the literal path, or by the same file resolved
        // against the config directory or the specification's source directory.
        fun matches(selector: String) = id == selector || path?.let { specificationPath ->
            selector == specificationPath ||
                runCatching {
                    // Canonicalizing can throw, so any failure counts as no match. A relative
                    // selector is tried against both the config directory and the source
                    // directory, while the spec's own path is resolved only against the source
                    // directory. For example, with source `/p/contracts` and spec `orders.yaml`,
                    // both `contracts/orders.yaml` and `orders.yaml` match.
                    val selectorFile = File(selector)
                    val candidates = if (selectorFile.isAbsolute) {
                        listOf(selectorFile.canonicalFile)
                    } else {
                        listOf(
                            File(canonicalConfig.parentFile, selector).canonicalFile,
                            File(sourceDirectory, selector).canonicalFile
                        )
                    }
                    val specificationFile = File(specificationPath)
                    val resolvedSpecification = (
                        if (specificationFile.isAbsolute) specificationFile
                        else File(sourceDirectory, specificationPath)
                    ).canonicalFile
                    candidates.contains(resolvedSpecification)
                }.getOrDefault(false)
        } == true

        fun hasId(candidate: String) = id == candidate

        /**
         * The id is preferred, so a spec with an id never has its path used as the id.
         */
        fun idOrPath() = id ?: path
            ?: throw IllegalArgumentException("Specification '$configured' has no id or path.")

        /**
         * An existing id leaves the tree untouched. Otherwise the id-or-path is written in as the
         * id, and `changed = true` tells the caller a save is needed. For example, the string
         * `orders.yaml` becomes `{spec: {id: orders.yaml, path: orders.yaml}}`.
         */
        fun ensureId(): ResolvedConfiguredSpecification {
            id?.let { return ResolvedConfiguredSpecification(it, changed = false) }
            val generatedId = idOrPath()
            if (configured.isTextual) {
                val replacement = yamlMapper.createObjectNode()
                replacement.putObject("spec")
                    .put("id", generatedId)
                    .put("path", generatedId)
                // Replaces the element in place so that its position in the array is kept.
                definitions[index] = replacement
            } else {
                val specification = configured as? ObjectNode
                    ?: throw IllegalArgumentException("Specification '$configured' must be a path or an object.")
                (specification.path("spec") as? ObjectNode ?: specification).put("id", generatedId)
            }
            return ResolvedConfiguredSpecification(generatedId, changed = true)
        }
    }

    private data class ResolvedConfiguredSpecification(
        val id: String,
        val changed: Boolean
    )

    // Accepts only local single-level references. For example, `#/components/services/orders`
    // resolves to `/components/services/orders`, while `#/components/services/a/b` is rejected. A
    // target that is missing or not an object throws.
    private fun resolveComponentReference(reference: String, section: String): ObjectNode {
        val prefix = "#/components/$section/"
        require(reference.startsWith(prefix) && !reference.removePrefix(prefix).contains('/')) {
            "$reference is not a supported components.$section reference."
        }
        return (root.at("/components/$section/${reference.removePrefix(prefix)}") as? ObjectNode)
            ?: throw IllegalArgumentException("$reference does not resolve to an object.")
    }

    private fun componentName(reference: String?): String? {
        // A missing reference reads as empty text and so returns null, as does any reference
        // outside `components.services`.
        if (reference?.startsWith("#/components/services/") != true) return null
        return reference.substringAfterLast('/')
    }

    // Counts `systemUnderTest` and each dependency selection that points at the same service
    // component or effectively uses the same run options. A missing `systemUnderTest` is skipped.
    private fun countReferences(serviceReference: String, runOptionsReference: String): Int {
        val selections = buildList {
            root.at("/systemUnderTest/service")
                .takeUnless { it.isMissingNode }
                ?.let { add(it) }
            (root.at("/dependencies/services") as? ArrayNode)
                ?.forEach { dependency -> add(dependency.path("service")) }
        }
        return selections.count { selection ->
            selection.path("\$ref").asText() == serviceReference ||
                effectiveRunOptionsReference(selection) == runOptionsReference
        }
    }

    // The selection's own run-options reference wins over the one on its service component. An
    // unresolvable service reference yields null instead of throwing.
    private fun effectiveRunOptionsReference(selection: JsonNode): String? {
        selection.at("/runOptions/\$ref").asText().takeIf(String::isNotBlank)?.let { return it }
        val serviceReference = selection.path("\$ref").asText().takeIf(String::isNotBlank) ?: return null
        return runCatching { resolveComponentReference(serviceReference, "services") }
            .getOrNull()
            ?.at("/runOptions/\$ref")
            ?.asText()
            ?.takeIf(String::isNotBlank)
    }

    private fun containsSpecification(file: File): Boolean {
        val canonical = file.canonicalFile
        // `findValues` collects every `specs` field anywhere in the tree. Elements are plain paths
        // or `spec.path` values, and entries without a path are skipped.
        return root.findValues("specs")
            .flatMap { specs -> if (specs.isArray) specs.toList() else emptyList() }
            .mapNotNull { spec ->
                if (spec.isTextual) spec.asText()
                else spec.at("/spec/path").asText().takeIf(String::isNotBlank)
            }
            .map { File(canonicalConfig.parentFile, it).canonicalFile }
            .any { it == canonical }
    }

    // An existing dependency counts as the same only when four things hold. Its service lists the
    // spec file. Its run options match the generated shape: for OpenAPI, a single `openapi` key,
    // the same first-spec `baseUrl`, and the same type (defaulting to `mock`); for AsyncAPI, the
    // whole node must equal the freshly generated one. Finally, a `dependencies.services` entry
    // must link both references.
    private fun existingDependencyMatches(
        dependency: DependencyInput,
        service: JsonNode,
        runOptionsName: String
    ): Boolean {
        if (!serviceContainsSpecification(service, dependency.specification)) return false
        val runOptions = root.at("/components/runOptions/$runOptionsName")
        if (!runOptions.isObject) return false
        when (val overrides = dependency.serverOverrides) {
            is ValidatedDependencyServerOverrides.OpenApi -> {
                if (!runOptions.path("openapi").isObject || runOptions.size() != 1) return false
                // An absent or blank `baseUrl` becomes null before the comparison.
                val dependencyBaseUrl = runOptions.at("/openapi/specs/0/spec/baseUrl").asText().takeIf(String::isNotBlank)
                if (dependencyBaseUrl != dependency.baseUrl) return false
                if (runOptions.at("/openapi/type").asText("mock") != overrides.mockType.runOptionType.value) return false
            }
            is ValidatedDependencyServerOverrides.AsyncApi -> {
                val generatedRunOptions = RalraroConfigGenerator(canonicalConfig.parentFile)
                    .dependencyRunOptionsNode(dependency, "localhost", 8090)
                if (runOptions != generatedRunOptions) return false
            }
        }
        return (root.at("/dependencies/services") as? ArrayNode)?.any { item ->
            item.at("/service/\$ref").asText() == "#/components/services/${dependency.name}" &&
                item.at("/service/runOptions/\$ref").asText() == "#/components/runOptions/$runOptionsName"
        } == true
    }

    private fun serviceContainsSpecification(service: JsonNode, file: File): Boolean {
        val canonical = file.canonicalFile
        // The same path matching as `containsSpecification`, but limited to one service subtree.
        return service.findValues("specs")
            .flatMap { specs -> if (specs.isArray) specs.toList() else emptyList() }
            .mapNotNull { spec ->
                if (spec.isTextual) spec.asText()
                else spec.at("/spec/path").asText().takeIf(String::isNotBlank)
            }
            .map { File(canonicalConfig.parentFile, it).canonicalFile }
            .any { it == canonical }
    }

    // For example, when `/components/sources` is absent an empty object is created there and
    // returned.
    private fun objectAt(pointer: String): ObjectNode {
        val existing = root.at(pointer)
        if (existing is ObjectNode) return existing
        require(existing.isMissingNode) { "$pointer must be an object." }
        return root.withObject(pointer)
    }

    // Steps run in this order: validate, render, check the hash, write a temporary file in the
    // config's own directory so the move stays on one filesystem, hash it, run the hook, check
    // again, then move with replace. It returns the hash of exactly the bytes moved into place.
    private fun save(): String {
        validate(root)
        val rendered = yamlMapper.writeValueAsString(root)
        // This early check fails before any temporary file is created.
        require(ConfigFileIdentity.sha256(canonicalConfig) == originalConfigSha256) {
            "${canonicalConfig.path} changed while update was being prepared; config was not written."
        }
        val temporary = Files.createTempFile(canonicalConfig.parentFile.toPath(), ".ralraro-update-", ".yaml")
        return try {
            Files.writeString(temporary, rendered)
            keepPermissions(temporary, canonicalConfig.toPath())
            val newSha256 = ConfigFileIdentity.sha256(temporary.toFile())
            beforeAtomicReplace(canonicalConfig)
            // The original file must still be unchanged right before it is replaced.
            require(ConfigFileIdentity.sha256(canonicalConfig) == originalConfigSha256) {
                "${canonicalConfig.path} changed while update was being prepared; config was not written."
            }
            Files.move(
                temporary,
                canonicalConfig.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            newSha256
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failure.
            Files.deleteIfExists(temporary)
        }
    }

    // Walks the whole tree, so that shared sources (components.sources) and sources written inline in a
    // definition are both rewritten. Only a textual `filesystem.directory` is rewritten; other shapes are
    // left alone.
    private fun canonicalizeMcpSourceDirectories(node: JsonNode, configDirectory: File) {
        when (node) {
            is ObjectNode -> node.fields().forEach { (fieldName, value) ->
                val directory = value.path("directory")
                if (fieldName == "filesystem" && value is ObjectNode && directory.isTextual) {
                    value.put("directory", resolveMcpPath(directory.asText(), configDirectory))
                } else {
                    canonicalizeMcpSourceDirectories(value, configDirectory)
                }
            }
            is ArrayNode -> node.forEach { child -> canonicalizeMcpSourceDirectories(child, configDirectory) }
        }
    }

    // Walks the whole tree. The string elements of every array field named `directories` are
    // rewritten, while non-string elements are kept as they are. Such arrays are not searched
    // further.
    private fun canonicalizeMcpExampleDirectories(node: JsonNode, configDirectory: File) {
        when {
            node is ObjectNode -> node.fields().forEach { (fieldName, value) ->
                if (fieldName == "directories" && value is ArrayNode) {
                    for (index in 0 until value.size()) {
                        val exampleDirectory = value.path(index)
                        if (exampleDirectory.isTextual) {
                            value.set(
                                index,
                                yamlMapper.nodeFactory.textNode(resolveMcpPath(exampleDirectory.asText(), configDirectory))
                            )
                        }
                    }
                } else {
                    canonicalizeMcpExampleDirectories(value, configDirectory)
                }
            }
            node is ArrayNode -> node.forEach { child ->
                canonicalizeMcpExampleDirectories(child, configDirectory)
            }
        }
    }

    // Blank values, values with placeholders and URLs are left untouched.
    private fun resolveMcpPath(value: String, configDirectory: File): String {
        if (value.isBlank() || value.contains("\$") || value.matches(URL_PATTERN)) return value
        val path = File(value)
        // Absolute paths are also canonicalized, so `..` segments and symlinks are resolved. For
        // example, `./specs` with `/w` gives `/w/specs`.
        return (if (path.isAbsolute) path else configDirectory.resolve(path)).canonicalPath
    }

    private fun validate(node: JsonNode) {
        // The tree is validated as rendered YAML text, along with the config path.
        val output = yamlMapper.writeValueAsString(node)
        // The validator reads the config path from a system property, so access is serialized.
        val result = synchronized(validationLock) {
            // The earlier property value is restored afterwards, or the property is cleared if
            // there was none, so other readers see no lasting change.
            val previous = System.getProperty("CONFIG_FILE_PATH")
            try {
                System.setProperty(
                    "CONFIG_FILE_PATH",
                    canonicalConfig.path
                )
                validator.validate(output, canonicalConfig.toPath(), ConfigSchemaOutputFormat.LIST)
            } finally {
                if (previous == null) {
                    System.clearProperty("CONFIG_FILE_PATH")
                } else {
                    System.setProperty(
                        "CONFIG_FILE_PATH",
                        previous
                    )
                }
            }
        }
        if (result is ConfigValidationResult.Invalid) {
            // All errors are joined one per line, and entries without an error text become blank
            // lines.
            throw IllegalArgumentException(result.output.joinToString(System.lineSeparator()) { it.error ?: "" })
        }
    }

    // `service` is the referenced service component, and `openApi` is the `openapi` node inside
    // the referenced run-options component. `warning` is non-null when those components are
    // shared.
    private data class ResolvedFilterTarget(
        val label: String,
        val service: ObjectNode,
        val openApi: ObjectNode,
        val warning: String?
    )
}

// A temporary file is created owner-only, so before it replaces an existing config it takes on that
// config's POSIX permissions.
internal fun keepPermissions(temporary: Path, config: Path) {
    if (Files.exists(config) && "posix" in temporary.fileSystem.supportedFileAttributeViews()) {
        Files.setPosixFilePermissions(temporary, Files.getPosixFilePermissions(config))
    }
}
