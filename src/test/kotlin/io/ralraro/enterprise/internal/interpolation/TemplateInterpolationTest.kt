/*
 * Tests templates of the form `${property|ENV:default}` inside example values.
 * ExamplePreProcessor.processAll resolves each template from a system property, or else from its
 * default, and records a trace index in the returned attributes. ExpressionRewriter later uses
 * that trace to write edited values back into the templates' defaults, keeping the rest of each
 * expression.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.core.Result
import io.ralraro.core.examples.preprocessor.ExamplePreProcessor
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.internal.interpolation2.ExpressionRewriter
import io.ralraro.enterprise.internal.json.TemplateAbleDocument
import io.ralraro.enterprise.internal.template.failure.TemplateRuleViolation
import io.ralraro.openapi.internal.template.json.JsonValueAdapter
import io.ralraro.openapi.service.OpenApiExamplePreProcessorAttributes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TemplateInterpolationTest {
    /**
     * id is a whole-value template with default 7. name embeds a template after the literal
     * "user-" and has a quoted string default.
     */
    private val raw = mapOf(
        "id" to StringValue("\${ralraro.test.id|RALRARO_TEST_ID:7}"),
        "name" to StringValue("user-\${ralraro.test.name:\"guest\"}"),
    )

    @Test
    fun `a template takes a system property, else its default`() {
        System.setProperty("ralraro.test.id", "42")
        // The property is cleared in finally so that it cannot leak into later tests, even if
        // processing throws.
        val fromProperty = try { ExamplePreProcessor.processAll(raw, "ex.json") } finally { System.clearProperty("ralraro.test.id") }
        // The property text "42" becomes NumberValue(42). name has no property set, so it takes
        // its default without the quotes, giving "user-guest".
        assertEquals(NumberValue(42), fromProperty.data["id"])
        assertEquals(StringValue("user-guest"), fromProperty.data["name"])

        val fromDefault = ExamplePreProcessor.processAll(raw, "ex.json")
        assertTrue(fromDefault.result.isSuccess())
        assertEquals(NumberValue(7), fromDefault.data["id"])
        // The trace holds two nodes, one for each template in raw.
        assertEquals(2, OpenApiExamplePreProcessorAttributes.getTraceIndex(fromDefault.attributes)!!.nodes.size)
    }

    @Test
    fun `a template without a default fails with T0001 and keeps its text`() {
        // A template with no default is a parse failure, and the original string is kept unchanged
        // in the data.
        val processed = ExamplePreProcessor.processAll(mapOf("id" to StringValue("\${ralraro.test.id}")), "ex.json")
        val failure = processed.result as Result.Failure
        assertEquals(setOf(TemplateRuleViolation.TEMPLATE_PARSE_FAILED), failure.ruleViolationReport!!.violations)
        assertTrue(failure.reportString().contains("Expected ':' followed by a default value"))
        assertEquals(StringValue("\${ralraro.test.id}"), processed.data["id"])
    }

    @Test
    fun `an edited value is written back into the template's default`() {
        val processed = ExamplePreProcessor.processAll(raw, "ex.json")
        // Adding pairs with `+` replaces the existing keys, so id becomes 8 and name becomes
        // "user-admin".
        val edited = JSONObjectValue(processed.data + ("id" to NumberValue(8)) + ("name" to StringValue("user-admin")))
        val trace = OpenApiExamplePreProcessorAttributes.getTraceIndex(processed.attributes)!!
        val written = ExpressionRewriter(JsonValueAdapter()).rewrite(trace, TemplateAbleDocument(edited, JsonValueAdapter(), "ex.json"))
        val root = written.writeBackDocument.root as JSONObjectValue
        // Only the default changes, from 7 to 8; the property and its fallback chain stay as they
        // were. For name, the "user-" prefix is matched and only "admin" goes into the quoted
        // default.
        assertEquals(StringValue("\${ralraro.test.id|RALRARO_TEST_ID:8}"), root.jsonObject["id"])
        assertEquals(StringValue("user-\${ralraro.test.name:\"admin\"}"), root.jsonObject["name"])
    }
}
