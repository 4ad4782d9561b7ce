/*
 * Lints one OpenAPI 2.0, 3.0, 3.1 or 3.2 document, from a file or from text: parses it, runs every
 * registered rule that the profile does not turn off, and totals the problems. Each problem gets its rule's category as type
 * and its rule's maturity level as the level it keeps the document from. A document that cannot be
 * read or parsed is an argument error.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.config.model.RuleSettings
import io.ralraro.linter.internal.core.LintContext
import io.ralraro.linter.internal.core.LintDocument
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.entry.OpenApiDocument
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.openapi.SpecificationStatus
import io.ralraro.linter.internal.rules.IntegerMaximumRule
import io.ralraro.linter.internal.rules.IntegerMinimumRule
import io.ralraro.linter.internal.rules.JsonPropertyNamesRule
import io.ralraro.linter.internal.rules.NoAmbiguousPathsRule
import io.ralraro.linter.internal.rules.NoApiKeyInQueryRule
import io.ralraro.linter.internal.rules.NoContentType204Rule
import io.ralraro.linter.internal.rules.NoCredentialsInPathRule
import io.ralraro.linter.internal.rules.NoDuplicatedTagNamesRule
import io.ralraro.linter.internal.rules.applyRuleSettings
import io.ralraro.linter.internal.spec.parser.OpenApiDocumentParser
import java.io.File
import java.io.IOException
import io.ralraro.linter.internal.analysis.rule.LintRule as DocumentRule
import io.ralraro.linter.internal.engine.api.LintRule as NodeRule

object OpenApiLinter {
    fun lint(target: String, context: LinterContext): LintResult {
        val document = try {
            OpenApiDocumentParser.parseFile(target)
        } catch (e: IllegalStateException) {
            throw IllegalArgumentException("Cannot lint $target: ${e.message}", e)
        } catch (e: IOException) {
            throw IllegalArgumentException("Cannot read $target: ${e.message}", e)
        }
        return lint(document, context.ruleSettings)
    }

    fun lint(content: String, path: String, config: LinterContext): LintResult =
        lint(OpenApiDocumentParser.parseContent(content, path), config.ruleSettings)

    // Text without a readable version is unsupported, text the parser makes no model of is invalid;
    // neither is linted.
    fun analyze(content: String, path: String, config: LinterContext): LintAnalysis {
        val status = runCatching { OpenApiDocumentParser.detectVersion(content) }.fold({ null }, { SpecificationStatus.UNSUPPORTED })
        val document = (if (status != null) null else runCatching { OpenApiDocumentParser.parseContent(content, path) }.getOrNull())
            ?: return LintAnalysis(status ?: SpecificationStatus.INVALID, LintResult.of(emptyList()))
        return LintAnalysis(null, lint(document, config.ruleSettings))
    }

    internal fun lint(document: OpenApiDocument, settings: RuleSettings): LintResult {
        val configs = applyRuleSettings(settings)
        val context = LintContext(LintDocument(File(document.source), document), settings.ignored)
        registeredRules.forEach { rule ->
            configs.getValue(rule.ruleId).takeIf { it.severity != LintSeverity.off }?.let { rule.run(context, it) }
        }
        val rules = registeredRules.associateBy { it.ruleId }
        val problems = context.problems.map { problem ->
            rules[problem.ruleId]?.let { problem.copy(type = it.category, requiredForMaturity = it.maturity) } ?: problem
        }
        return LintResult.of(problems, document.parseMessages)
    }
}

data class LintAnalysis(val status: SpecificationStatus?, val lintResult: LintResult)

/*
 * A rule of either rule API, as the engine and the catalogue see it: for a node rule the category
 * is its target type and the scope its category.
 */
internal class RegisteredRule(
    val ruleId: String,
    val maturity: RuleMaturityLevel,
    val category: String,
    val scope: String,
    val defaultConfig: (RuleStrictness) -> RuleConfig,
    val run: (LintContext, RuleConfig) -> Unit,
)

internal val registeredRules: List<RegisteredRule> =
    listOf(IntegerMaximumRule(), IntegerMinimumRule(), JsonPropertyNamesRule()).map { rule: NodeRule ->
        RegisteredRule(rule.ruleId, rule.maturity, rule.targetType.name, rule.category.name, rule::defaultConfig, rule::applyRule)
    } + listOf(
        NoAmbiguousPathsRule(), NoApiKeyInQueryRule(), NoContentType204Rule(), NoCredentialsInPathRule(), NoDuplicatedTagNamesRule(),
    ).map { rule: DocumentRule ->
        RegisteredRule(rule.ruleId, rule.maturity, rule.category.name, rule.scope.name, rule::defaultConfig, rule::lint)
    }
