/*
 * Resolves template placeholders inside an example's raw fields before the example is used.
 * process wraps the raw map in a JSON object and a TemplateDocument, runs it through one shared
 * InterpolationResolver built in the companion object, and returns the resolution outcome, the
 * resolved fields and a trace index. Placeholder values are looked up through JVM system
 * properties and process environment variables.
 */
package io.ralraro.openapi.service

import io.ralraro.core.examples.preprocessor.ExamplePreProcessResult
import io.ralraro.core.examples.preprocessor.ExamplePreProcessor
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.json.TemplateAbleDocument
import io.ralraro.enterprise.internal.interpolation.InterpolationResolver
import io.ralraro.enterprise.internal.interpolation.ResolverChain
import io.ralraro.enterprise.internal.interpolation.TemplatePartParser
import io.ralraro.enterprise.internal.template.failure.TemplateFailureFactory
import io.ralraro.enterprise.internal.template.resolver.FunctionalTemplateResolver
import io.ralraro.openapi.internal.template.json.JsonValueAdapter

class OpenApiExamplePreProcessor : ExamplePreProcessor {
    override fun process(
        rawData: Map<String, Value>,
        filePath: String?,
    ): ExamplePreProcessResult {
        // A null file path becomes an empty string, so TemplateAbleDocument always gets a non-null
        // path.
        val path = filePath ?: ""
        val documentNode = JSONObjectValue(rawData)
        val document = TemplateAbleDocument<Value>(
            root = documentNode,
            adapter = JsonValueAdapter(),
            filePath = path,
        )
        val resolution = resolver.resolve(document)
        // Fall back to the raw example when resolution does not yield a JSON object
        val mergedData = resolution.document.root as? JSONObjectValue ?: JSONObjectValue(rawData)
        // Attributes start empty and carry only the trace index, stored under the TraceIndex key.
        return ExamplePreProcessResult(
            resolution.result,
            mergedData.jsonObject,
            PreProcessorAttributes.empty.put(
                OpenApiExamplePreProcessorAttributes.TraceIndex,
                resolution.traceIndex,
            ),
        )
    }

    companion object {
        // Value sources consulted when resolving template placeholders
        private val sources = listOf(
            FunctionalTemplateResolver(
                "system-property",
            ) { name: String -> System.getProperty(name) },
            FunctionalTemplateResolver(
                "environment",
            ) { name: String -> System.getenv(name) },
        )

        /**
         * Built once with the companion object and shared by every call to process on any
         * instance.
         */
        private val resolver = InterpolationResolver<Value>(
            resolver = JsonValueAdapter(),
            nodeAccessor = JsonValueAdapter(),
            results = TemplateFailureFactory(),
            bindings = ResolverChain(sources),
            parser = TemplatePartParser(),
        )
    }
}
