/*
 * Turns a LintResult into one of three report texts: pretty-printed JSON, SARIF 2.1.0 JSON, or
 * HTML rendered from a SARIF log. Every path is driven by FormatOptions. Its sourceContents map,
 * keyed by each source's absolute reference, feeds three things: the pointer index that turns JSON
 * pointers into line and column, the line-hash index used for SARIF fingerprints, and the embedded
 * SARIF artifacts. When a file is absent from that map, pointers are resolved by reading the file
 * from disk, and fingerprints fall back to a SHA-256 of rule, path and pointer. Problems are
 * ordered errors first, then other active ones, then ignored ones.
 */
package io.ralraro.linter.internal.output

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.ObjectMapper
import io.github.detekt.sarif4k.Artifact
import io.github.detekt.sarif4k.ArtifactContent
import io.github.detekt.sarif4k.ArtifactLocation
import io.github.detekt.sarif4k.Invocation
import io.github.detekt.sarif4k.Level
import io.github.detekt.sarif4k.Location
import io.github.detekt.sarif4k.Message
import io.github.detekt.sarif4k.MultiformatMessageString
import io.github.detekt.sarif4k.PhysicalLocation
import io.github.detekt.sarif4k.PropertyBag
import io.github.detekt.sarif4k.Region
import io.github.detekt.sarif4k.ReportingDescriptor
import io.github.detekt.sarif4k.Result
import io.github.detekt.sarif4k.ResultKind
import io.github.detekt.sarif4k.Run
import io.github.detekt.sarif4k.RunAutomationDetails
import io.github.detekt.sarif4k.SarifSchema210
import io.github.detekt.sarif4k.SarifSerializer
import io.github.detekt.sarif4k.Status
import io.github.detekt.sarif4k.Suppression
import io.github.detekt.sarif4k.SuppressionKind
import io.github.detekt.sarif4k.Tool
import io.github.detekt.sarif4k.ToolComponent
import io.github.detekt.sarif4k.Version
import io.github.detekt.sarif4k.VersionControlDetails
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.linter.internal.html.HtmlReportRenderer
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.model.SpecType
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.util.HexFormat
import java.util.UUID

object LintReportFormatter {
    /**
     * The mapper is configured once with non-null inclusion and shared by every JSON report.
     */
    private val mapper: ObjectMapper = ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
    /**
     * Uses line-feed indentation for arrays as well as objects, so each array element sits on its
     * own line. The AFTER spacing writes "key": value instead of the default "key" : value.
     */
    private val prettyPrinter: DefaultPrettyPrinter =
        DefaultPrettyPrinter()
            .withObjectIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
            .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
            .withSeparators(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))

    /**
     * Every field has a default, and the defaults for reportId and generatedAt are computed per
     * instance. Two default-constructed options therefore carry different GUIDs and timestamps.
     * sourceContents must be keyed by the same absoluteRef strings the problems' locations use, or
     * every lookup below misses.
     */
    data class FormatOptions(
        val specPath: String? = null,
        val version: String = VersionInfo.version,
        val cwd: Path = Path.of("").toAbsolutePath().normalize(),
        val sourceContents: Map<String, String> = emptyMap(),
        val versionControlProvenance: VersionControlDetails? = null,
        val reportId: String = UUID.randomUUID().toString(),
        val generatedAt: Instant = Instant.now(),
    )

    fun formatReport(
        result: LintResult,
        format: OutputFormat,
        options: FormatOptions = FormatOptions(),
    ): String =
        when (format) {
            // The JSON report drops ignored problems from its list, but its totals still report
            // the ignored count taken from the result.
            OutputFormat.json -> {
                val formattedProblems = activeProblems(result)
                mapper.writer(prettyPrinter).writeValueAsString(toJsonReport(result, formattedProblems, options))
            }

            // SARIF keeps ignored problems and marks them as suppressed instead of dropping them.
            OutputFormat.sarif ->
                SarifSerializer.toJson(buildSarifReport(result, options))

            // HTML is not rendered directly; it is built from a one-run SARIF log, so it shows the
            // same sorted problems, artifacts and regions.
            OutputFormat.html ->
                HtmlReportRenderer.render(listOf(buildSarifReport(result, options)), RawReportType.LINTER)
        }

    fun toSarifJson(
        result: LintResult,
        options: FormatOptions = FormatOptions(),
    ): String = SarifSerializer.toJson(buildSarifReport(result, options))

    fun buildSarifReport(
        result: LintResult,
        options: FormatOptions = FormatOptions(),
    ): SarifSchema210 {
        // Sorting happens here and not in buildSarifLog, so the rules list is built from the first
        // problem per rule in severity order.
        val problems = result.problems.sortedWith(problemComparator)
        return buildSarifLog(problems, result.maturity?.level?.displayName, options)
    }

    /**
     * Unlike buildSarifReport, this keeps the caller's problem order and never attaches a maturity
     * property.
     */
    fun buildSarifSchema(
        problems: List<LintProblem>,
        options: FormatOptions = FormatOptions(),
    ): SarifSchema210 = buildSarifLog(problems, maturityLabel = null, options)

    private fun buildSarifLog(
        problems: List<LintProblem>,
        maturityLabel: String?,
        options: FormatOptions,
    ): SarifSchema210 {
        // The rules array holds one descriptor per distinct ruleId, taken from the first problem
        // with that id. Each result's ruleIndex points back into this same list, which keeps the
        // two arrays aligned.
        val uniqueProblems = problems.distinctBy { it.ruleId }
        // All three indexes are built once per log, so a file with many problems is parsed and
        // hashed only once.
        val lineHashIndex = options.sourceContents.mapValues { (_, content) -> buildLineHashIndex(content) }
        val pointerIndex = options.sourceContents.mapValues { (_, content) -> YamlPointerResolver.buildPointerIndex(content) }
        val fileLines = options.sourceContents.mapValues { (_, content) -> content.splitToList() }

        return SarifSchema210(
            schema = "https://json.schemastore.org/sarif-2.1.0.json",
            version = Version.The210,
            runs = listOf(
                Run(
                    tool = Tool(
                        driver = ToolComponent(
                            name = "Ralraro Enterprise",
                            fullName = "Ralraro Enterprise Linter",
                            version = VersionInfo.version,
                            informationURI = "https://ralraro.io/",
                            language = "en-US",
                            rules = uniqueProblems.map(::toReportingRule),
                        ),
                    ),
                    artifacts = options.sourceContents.map { (ref, content) ->
                        Artifact(
                            location = toArtifactLocation(ref, options),
                            mimeType = "text/plain",
                            contents = ArtifactContent(text = content),
                            properties = PropertyBag(mapOf("specType" to SpecType.OPENAPI.value)),
                        )
                    },
                    results = problems.map { problem ->
                        val ruleIndex = uniqueProblems.indexOfFirst { it.ruleId == problem.ruleId }
                        // For example, with problems ordered [A, B, A], the rules are [A, B] and
                        // the ruleIndex values are 0, 1, 0.
                        toSarifResult(problem, options, ruleIndex, lineHashIndex, pointerIndex, fileLines)
                    },
                    originalURIBaseIDS = (options.versionControlProvenance?.mappedTo ?: ArtifactLocation(
                        uri = withTrailingSlash(options.cwd.toUri().toString()),
                    )).let { mapped ->
                        mapOf("%SRCROOT%" to mapped)
                    },
                    versionControlProvenance = options.versionControlProvenance?.let { listOf(it) },
                    properties = maturityLabel?.let {
                        // Maturity is carried as a tag string, for instance
                        // "ralraro.maturity:Level 2", with no keyed properties.
                        PropertyBag(setOf("ralraro.maturity:$it"), emptyMap())
                    },
                    automationDetails = RunAutomationDetails(
                        guid = options.reportId,
                        id = "ralraro-enterprise-linter",
                    ),
                    invocations = listOf(
                        Invocation(
                            executionSuccessful = true,
                            startTimeUTC = options.generatedAt.toString(),
                            endTimeUTC = options.generatedAt.toString(),
                        ),
                    ),
                ),
            ),
        )
    }

    /**
     * Sorting and filtering are done together, so callers get the same order as the reports.
     */
    fun activeProblems(result: LintResult): List<LintProblem> =
        result.problems.sortedWith(problemComparator).filter { !it.ignored }

    private fun toJsonReport(
        result: LintResult,
        problems: List<LintProblem>,
        options: FormatOptions,
    ): Map<String, Any?> {
        // Only the pointer index is needed here, because the JSON report carries no fingerprints
        // or snippets.
        val pointerIndex = options.sourceContents.mapValues { (_, content) -> YamlPointerResolver.buildPointerIndex(content) }
        return linkedMapOf(
            "version" to options.version,
            "problems" to problems.map { toJsonProblem(it, options, pointerIndex) },
            "totals" to linkedMapOf(
                "errors" to result.totals.errors,
                "warnings" to result.totals.warnings,
                "ignored" to result.totals.ignored,
            ),
            "maturity" to result.maturity?.let {
                // The level is nested as its display name; the entry is null when the result has
                // no maturity.
                linkedMapOf("level" to it.level.displayName)
            },
            "notes" to result.notes.takeIf { it.isNotEmpty() },
        )
    }

    private fun toSarifResult(
        problem: LintProblem,
        options: FormatOptions,
        ruleIndex: Int,
        lineHashIndex: Map<String, Map<Int, String>>,
        pointerIndex: Map<String, Map<String, SourcePointer>>,
        fileLines: Map<String, List<String>>,
    ): Result =
        Result(
            ruleID = problem.ruleId,
            ruleIndex = ruleIndex.toLong(),
            kind = ResultKind.Fail,
            level = when (problem.severity) {
                // Severities map one-to-one onto SARIF levels, with off becoming Level.None.
                LintSeverity.error -> Level.Error
                LintSeverity.warn -> Level.Warning
                // An off problem still produces a result, but with no level of severity.
                LintSeverity.off -> Level.None
            },
            message = Message(
                text = problem.message,
            ),
            partialFingerprints = mapOf(
                "primaryLocationLineHash" to resolveLineText(problem, options, lineHashIndex, pointerIndex),
            ),
            locations = problem.location.mapIndexed { index, location ->
                toSarifLocation(location, options, (index + 1).toLong(), pointerIndex, fileLines)
            },
            relatedLocations = problem.from?.let { listOf(toSarifLocation(it, options, 1, pointerIndex, fileLines)) },
            suppressions = if (problem.ignored) {
                // The suppression is marked External and Accepted, which tells SARIF consumers the
                // problem was waived outside the source.
                listOf(
                    Suppression(
                        kind = SuppressionKind.External,
                        status = Status.Accepted,
                    ),
                )
            } else {
                // Active problems carry no suppressions array at all rather than an empty one.
                null
            },
        )

    private fun toSarifLocation(
        source: SourceLocation,
        options: FormatOptions,
        rank: Long,
        pointerIndex: Map<String, Map<String, SourcePointer>>,
        fileLines: Map<String, List<String>>,
    ): Location {
        // Pointer resolution tries three sources in order: the prebuilt index, then a fresh parse
        // of the supplied text, then reading the file by its reference. The later steps run only
        // when the earlier ones return null.
        val contents = options.sourceContents[source.source.absoluteRef]
        val pointer = pointerIndex[source.source.absoluteRef]?.let { idx ->
            YamlPointerResolver.lookupPointerIndex(idx, source.pointer)
        }
            ?: contents?.let { YamlPointerResolver.resolveFromText(it, source.pointer) }
            ?: YamlPointerResolver.resolveFromFile(source.source.absoluteRef, source.pointer)

        // A file resolved only from disk has no lines here. Its region then keeps line and column
        // but has no snippet and no context region.
        val lines = fileLines[source.source.absoluteRef] ?: contents?.splitToList() ?: emptyList()
        val region = pointer?.let { toSarifRegion(it, lines) }

        return Location(
            id = rank,
            physicalLocation = PhysicalLocation(
                artifactLocation = toArtifactLocation(source.source.absoluteRef, options),
                region = region?.region,
                contextRegion = region?.contextRegion,
            ),
        )
    }

    private data class SarifRegion(
        val region: Region,
        val contextRegion: Region?,
    )

    /**
     * A snippet is filled in only when the pointer's 1-based line exists in lines. A context
     * region spans up to two lines either side, clamped to the file.
     */
    private fun toSarifRegion(
        pointer: SourcePointer,
        lines: List<String>,
    ): SarifRegion {
        val lineText = lines.getOrNull(pointer.line - 1)
        val contextStart = (pointer.line - 2).coerceAtLeast(1)
        /**
         * Taking the larger of size and the pointer line keeps contextEnd from falling below
         * contextStart. If the line is past the end of the file, lineText is null and the context
         * is skipped anyway.
         */
        val contextEnd = (pointer.line + 2).coerceAtMost(lines.size.coerceAtLeast(pointer.line))

        return SarifRegion(
            region = Region(
                startLine = pointer.line.toLong(),
                startColumn = pointer.column.toLong(),
                snippet = lineText?.let { ArtifactContent(text = it) },
                sourceLanguage = "yaml",
            ),
            contextRegion = lineText?.let {
                Region(
                    startLine = contextStart.toLong(),
                    endLine = contextEnd.toLong(),
                    snippet = ArtifactContent(text = lines.subList(contextStart - 1, contextEnd).joinToString("\n")),
                    sourceLanguage = "yaml",
                )
            },
        )
    }

    /**
     * Listing "\r\n" first means a CRLF pair counts as one break, matching the line numbering of
     * the pointer resolver and the line-hash index.
     */
    private fun String.splitToList(): List<String> = split("\r\n", "\n", "\r")

    private fun toArtifactLocation(
        absoluteRef: String,
        options: FormatOptions,
    ): ArtifactLocation =
        ArtifactLocation(
            uri = relativeUri(absoluteRef, options),
            uriBaseID = "%SRCROOT%",
        )

    /**
     * The path the caller supplied for the spec is echoed back unchanged; every other reference is
     * made relative to cwd.
     */
    private fun relativeUri(
        absoluteRef: String,
        options: FormatOptions,
    ): String {
        if (options.specPath != null && absoluteRef == options.specPath) {
            return options.specPath
        }
        return relativizePath(absoluteRef, options.cwd)
    }

    /**
     * For example, cwd /work and path /work/specs/api.yaml give specs/api.yaml, and /other/x.yaml
     * gives ../other/x.yaml. If parsing or relativizing throws, for instance because the roots
     * differ, the original string is returned.
     */
    private fun relativizePath(
        path: String,
        cwd: Path,
    ): String =
        runCatching {
            val candidate = Path.of(path)
            if (candidate.isAbsolute) {
                cwd.normalize().relativize(candidate.normalize()).toString()
            } else {
                candidate.normalize().toString()
            }
        }.getOrDefault(path)

    /**
     * The base URI needs a trailing slash so that relative artifact URIs resolve inside the
     * directory rather than replacing its last segment.
     */
    private fun withTrailingSlash(value: String): String =
        if (value.endsWith('/')) value else "$value/"

    private fun resolveLineText(
        problem: LintProblem,
        options: FormatOptions,
        lineHashIndex: Map<String, Map<Int, String>>,
        pointerIndex: Map<String, Map<String, SourcePointer>>,
    ): String {
        // A problem with no location cannot be mapped to a line, so it always gets the
        // content-free hash.
        val primary = problem.location.firstOrNull() ?: return computeLineHash(problem, options)
        val absRef = primary.source.absoluteRef
        val contents = options.sourceContents[absRef]
        // Unlike location rendering, this never reads from disk. A file missing from
        // sourceContents falls straight back to computeLineHash.
        val pointer = (pointerIndex[absRef]?.let { YamlPointerResolver.lookupPointerIndex(it, primary.pointer) }
            ?: contents?.let { YamlPointerResolver.resolveFromText(it, primary.pointer) })?.line
        // The fingerprint is the line's "<hash>:<occurrence>" entry. It falls back when the
        // pointer cannot be resolved or its line has no entry.
        return pointer?.let { lineHashIndex[absRef]?.get(it) } ?: computeLineHash(problem, options)
    }

    /**
     * Depends only on rule id, relative path and pointer, never on file text. It yields 64 hex
     * characters rather than the "<hash>:<n>" form.
     */
    private fun computeLineHash(problem: LintProblem, options: FormatOptions): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val sourcePath = problem.location.firstOrNull()?.let { relativizePath(it.source.absoluteRef, options.cwd) }
            .orEmpty()
        val pointer = problem.location.firstOrNull()?.pointer.orEmpty()
        // Joining with a NUL separator keeps ("ab", "c") and ("a", "bc") from producing the same
        // seed.
        val seed = listOf(problem.ruleId, sourcePath, pointer).joinToString("\u0000").toByteArray(StandardCharsets.UTF_8)
        return HexFormat.of().formatHex(digest.digest(seed))
    }

    // Rolling hash over the last 100 non-blank characters; each line number maps to "<hash>:<occurrence>".
    private fun buildLineHashIndex(content: String): Map<Int, String> {
        // All arithmetic wraps on Long overflow, including basePower (37^100). Both sides of the
        // subtraction in push wrap the same way, so the rolling update stays consistent.
        val base = 37L
        val window = 100
        val basePower = (1..window).fold(1L) { acc, _ -> acc * base }
        val windowBuffer = LongArray(window)
        // Each slot records which line started at that window position, or -1. A line's hash is
        // taken when the window comes back around to its start slot.
        val lineOrdinals = IntArray(window) { -1 }
        val result = linkedMapOf<Int, String>()
        // Counts repeats of each hash, so identical windows on different lines still get distinct
        // values such as "ab12:1" and "ab12:2".
        val occurrenceByHash = mutableMapOf<String, Int>()
        var rollingHash = 0L
        var lineOffset = 0
        var lineCount = 0
        var atLineStart = true
        var afterCarriageReturn = false

        fun emitLine() {
            // The hash is printed unsigned, so a wrapped negative Long never produces a leading
            // minus sign.
            val hashHex = java.lang.Long.toUnsignedString(rollingHash, 16)
            occurrenceByHash[hashHex] = (occurrenceByHash[hashHex] ?: 0) + 1
            result[lineOrdinals[lineOffset]] = "$hashHex:${occurrenceByHash[hashHex]}"
            lineOrdinals[lineOffset] = -1
        }

        fun push(ch: Int) {
            // Subtracting the value leaving the window, scaled by base^100, removes its term, so
            // the hash always covers exactly the last 100 pushed values.
            val dropped = windowBuffer[lineOffset]
            windowBuffer[lineOffset] = ch.toLong()
            rollingHash = rollingHash * base + ch - dropped * basePower
            lineOffset = (lineOffset + 1) % window
        }

        fun processChar(rawChar: Int) {
            // Spaces, tabs and the LF of a CRLF pair are not hashed.
            if (rawChar == ' '.code || rawChar == '\t'.code || (afterCarriageReturn && rawChar == '\n'.code)) {
                afterCarriageReturn = false
                return
            }

            // A lone CR is hashed as LF, so CR, LF and CRLF endings all hash the same.
            val ch = when (rawChar) {
                '\r'.code -> {
                    afterCarriageReturn = true
                    '\n'.code
                }
                else -> {
                    afterCarriageReturn = false
                    rawChar
                }
            }

            // Emitting before the push means the window holds exactly the line's first hashed
            // character plus the 99 after it, which may run into later lines. For example, "a: 1"
            // contributes a, :, 1 and a line feed, followed by 96 characters of what comes next.
            if (lineOrdinals[lineOffset] != -1) {
                emitLine()
            }
            // Line numbers count only lines that reach a hashed character; a line holding only
            // spaces or tabs still counts because its line feed is hashed.
            if (atLineStart) {
                atLineStart = false
                lineCount++
                lineOrdinals[lineOffset] = lineCount
            }
            // The line feed belongs to the line it ends, and the next hashed character opens a new
            // line number.
            if (ch == '\n'.code) {
                atLineStart = true
            }

            push(ch)
        }

        for (char in content) {
            processChar(char.code)
        }

        // End-of-input marker, then flush the window so every pending line gets a hash.
        processChar(0xFFFF)
        // Pushing 100 zeros brings every slot back around once, so every line still pending
        // receives its hash. If the input ends with a newline, the marker itself opens and numbers
        // one extra final line.
        for (i in 0 until window) {
            if (lineOrdinals[lineOffset] != -1) {
                emitLine()
            }
            push(0)
        }

        return result
    }

    /**
     * Descriptions are generic because problems carry no rule text. The reference, when present,
     * serves as both help URI and help text.
     */
    private fun toReportingRule(problem: LintProblem): ReportingDescriptor =
        ReportingDescriptor(
            id = problem.ruleId,
            name = toCamelCaseId(problem.ruleId),
            shortDescription = MultiformatMessageString(text = "Ralraro lint rule: ${problem.ruleId}."),
            fullDescription = MultiformatMessageString(text = "Ralraro lint rule: ${problem.ruleId}."),
            helpURI = problem.reference,
            help = MultiformatMessageString(text = problem.reference ?: "Ralraro lint rule: ${problem.ruleId}."),
            properties = listOfNotNull(
                problem.type?.let { "ralraro.type:$it" },
                problem.requiredForMaturity?.let { "ralraro.requiredForMaturity:${it.name}" },
            ).takeIf { it.isNotEmpty() }?.let { PropertyBag(it.toSet(), emptyMap()) },
        )

    /**
     * For example, "no-empty_path" becomes "NoEmptyPath": the first token is capitalised too, and
     * empty tokens from doubled separators are dropped.
     */
    private fun toCamelCaseId(ruleId: String): String =
        ruleId
            .split('-', '_', '/', '.')
            .filter(String::isNotBlank)
            .joinToString(separator = "") { token ->
                token.replaceFirstChar { char -> char.uppercaseChar() }
            }

    /**
     * sortedWith is stable, so problems of equal rank keep the order the linter produced them in.
     */
    private val problemComparator = Comparator.comparing<LintProblem, Int> { severityRank(it) }

    private fun severityRank(problem: LintProblem): Int =
        when {
            // Ignored is checked first, so an ignored error still sorts last.
            problem.ignored -> 2
            problem.severity == LintSeverity.error -> 0
            else -> 1
        }

    private fun toJsonProblem(
        problem: LintProblem,
        options: FormatOptions,
        pointerIndex: Map<String, Map<String, SourcePointer>> = emptyMap(),
    ): Map<String, Any?> =
        linkedMapOf<String, Any?>(
            "ruleId" to problem.ruleId,
            "severity" to problem.severity.name,
            "message" to problem.message,
            "type" to problem.type,
            "location" to problem.location.map { toJsonLocation(it, options, pointerIndex) },
            "from" to problem.from?.let { toJsonLocation(it, options, pointerIndex) },
            "reference" to problem.reference,
            "requiredForMaturity" to problem.requiredForMaturity?.displayName,
        ).apply {
            // Every other key is always written, even when null, but suggest appears only when
            // there is at least one suggestion.
            if (problem.suggest.isNotEmpty()) {
                put("suggest", problem.suggest)
            }
        }

    private fun toJsonLocation(
        source: SourceLocation,
        options: FormatOptions,
        pointerIndex: Map<String, Map<String, SourcePointer>>,
    ): Map<String, Any?> {
        val contents = options.sourceContents[source.source.absoluteRef]
        // Resolves the pointer with the same three-step chain as toSarifLocation, so both reports
        // agree on line and column.
        val pointer = pointerIndex[source.source.absoluteRef]?.let { idx ->
            YamlPointerResolver.lookupPointerIndex(idx, source.pointer)
        }
            ?: contents?.let { YamlPointerResolver.resolveFromText(it, source.pointer) }
            ?: YamlPointerResolver.resolveFromFile(source.source.absoluteRef, source.pointer)

        return linkedMapOf<String, Any?>(
            "source" to linkedMapOf(
                "ref" to relativeUri(source.source.absoluteRef, options),
            ),
            "pointer" to source.pointer,
        ).apply {
            // Line and column are added only when the pointer resolves; the raw pointer string is
            // always kept.
            if (pointer != null) {
                put("line", pointer.line)
                put("column", pointer.column)
            }
        }
    }
}
