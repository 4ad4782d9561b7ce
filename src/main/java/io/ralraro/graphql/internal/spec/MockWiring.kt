/*
 * Wires a GraphQL schema to answer as the mock does. A root field whose name and arguments (literals and variables
 * alike, compared as text) match a root field of an example takes that example's data; a field of an object that
 * came from example data takes the value under its response key, else its name; any other field gets a generated
 * value of its type. Abstract types resolve by __typename, else to their first possible type. Custom scalars pass
 * values through unchanged.
 */
package io.ralraro.graphql.internal.spec

import graphql.TypeResolutionEnvironment
import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.Field
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.StringValue
import graphql.language.Value
import graphql.language.VariableReference
import graphql.parser.Parser
import graphql.schema.Coercing
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLInterfaceType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLScalarType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeUtil
import graphql.schema.GraphQLUnionType
import graphql.schema.TypeResolver
import graphql.schema.idl.FieldWiringEnvironment
import graphql.schema.idl.InterfaceWiringEnvironment
import graphql.schema.idl.ScalarInfo
import graphql.schema.idl.ScalarWiringEnvironment
import graphql.schema.idl.UnionWiringEnvironment
import graphql.schema.idl.WiringFactory
import io.ralraro.graphql.examples.GraphQLExample
import java.math.BigDecimal
import kotlin.random.Random

/**
 * Examples are parsed once, at construction. The wiring only reads them after that, so one
 * instance can serve many requests.
 */
class MockWiring(examples: List<GraphQLExample> = emptyList()) : WiringFactory {
    /**
     * arguments holds normalised values, as produced by literal and text, so they compare by
     * equality.
     */
    private class Answer(val field: String, val arguments: Map<String, Any?>, val value: Any?)

    /**
     * The operation is the named one, or the first when no name is given. Only direct Field
     * selections at the root become answers, so root fields reached through fragments do not.
     */
    private val answers: List<Answer> = examples.flatMap { example ->
        val operation = Parser.parse(example.query).getDefinitionsOfType(OperationDefinition::class.java)
            .firstOrNull { example.operationName == null || it.name == example.operationName }
        /**
         * The data is looked up by result key (the alias, if any), but the answer is stored under
         * the field name, so a later query matches with or without the alias.
         */
        operation?.selectionSet?.getSelectionsOfType(Field::class.java).orEmpty().filter { example.data.containsKey(it.resultKey) }
            .map { Answer(it.name, arguments(it, example.variables), example.data[it.resultKey]) }
    }

    /**
     * Every field uses fetch; the schema has no other field data fetchers.
     */
    override fun getDefaultDataFetcher(environment: FieldWiringEnvironment): DataFetcher<*> = DataFetcher { fetch(it) }

    /**
     * Every interface and every union resolves through resolveType.
     */
    override fun providesTypeResolver(environment: InterfaceWiringEnvironment): Boolean = true

    override fun getTypeResolver(environment: InterfaceWiringEnvironment): TypeResolver = TypeResolver(::resolveType)

    override fun providesTypeResolver(environment: UnionWiringEnvironment): Boolean = true

    override fun getTypeResolver(environment: UnionWiringEnvironment): TypeResolver = TypeResolver(::resolveType)

    /**
     * Only custom scalars are replaced; Int, Float, String, Boolean and ID keep graphql-java's
     * coercion.
     */
    override fun providesScalar(environment: ScalarWiringEnvironment): Boolean =
        !ScalarInfo.isGraphqlSpecifiedScalar(environment.scalarTypeDefinition.name)

    override fun getScalar(environment: ScalarWiringEnvironment): GraphQLScalarType =
        GraphQLScalarType.newScalar().name(environment.scalarTypeDefinition.name).coercing(PassThrough).build()

    /**
     * A root field first tries the example answers. Otherwise it reads from its parent's value, or
     * generates one.
     */
    private fun fetch(environment: DataFetchingEnvironment): Any? {
        val field = environment.field
        // Level 1 is a root field; deeper fields never consult the answers.
        if (environment.executionStepInfo.path.level == 1) {
            val arguments = arguments(field, environment.variables)
            // The first matching answer in example order wins, and its value is returned even when
            // it is null. Literal id: 1 and a variable holding 1 or 1.0 both normalise to "1" and
            // match.
            answers.firstOrNull { it.field == field.name && it.arguments == arguments }?.let { return it.value }
        }
        // The parent's value is a map when it came from example data or from GraphQLValues, and
        // other values are ignored.
        val source = environment.getSource<Any?>() as? Map<*, *>
        return when {
            // The result key is tried before the name, because example data is keyed by alias when
            // the query used one. An empty generated map has neither key, so every field under it
            // is generated.
            source != null && source.containsKey(field.resultKey) -> source[field.resultKey]
            source != null && source.containsKey(field.name) -> source[field.name]
            else -> GraphQLValues.generate(environment.fieldType)
        }
    }

    /**
     * An object with no __typename, such as a generated empty map, resolves to the first possible
     * type.
     */
    private fun resolveType(environment: TypeResolutionEnvironment): GraphQLObjectType {
        val types = possibleTypes(environment.schema, environment.fieldType)
        val typename = (environment.getObject<Any?>() as? Map<*, *>)?.get("__typename")
        return types.firstOrNull { it.name == typename } ?: types.first()
    }

    private fun arguments(field: Field, variables: Map<String, Any?>): Map<String, Any?> =
        field.arguments.associate { it.name to literal(it.value, variables) }

    /**
     * A null literal falls to the else branch and becomes null. Variables inside lists and objects
     * are normalised too.
     */
    private fun literal(value: Value<*>, variables: Map<String, Any?>): Any? = when (value) {
        is VariableReference -> text(variables[value.name])
        is IntValue -> text(value.value)
        is FloatValue -> text(value.value)
        is StringValue -> value.value
        is BooleanValue -> value.isValue
        is EnumValue -> value.name
        is ArrayValue -> value.values.map { literal(it, variables) }
        is ObjectValue -> value.objectFields.associate { it.name to literal(it.value, variables) }
        else -> null
    }

    /**
     * Numbers become plain text without trailing zeros: 42 gives "42", 4.50 gives "4.5" and 1.0
     * gives "1". Strings are untouched, so the string "1" also matches the number 1.
     */
    private fun text(value: Any?): Any? = when (value) {
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        is Map<*, *> -> value.entries.associate { it.key.toString() to text(it.value) }
        is List<*> -> value.map(::text)
        else -> value
    }

    // graphql-java's older Coercing forms, which its newer ones fall back to.
    private object PassThrough : Coercing<Any, Any> {
        /**
         * Values are returned as given, without checking or conversion.
         */
        override fun serialize(dataFetcherResult: Any): Any = dataFetcherResult

        override fun parseValue(input: Any): Any = input

        /**
         * A string literal gives its text; any other literal node gives its toString.
         */
        override fun parseLiteral(input: Any): Any = (input as? StringValue)?.value ?: input.toString()
    }
}

/** The object types a value of [type] (wrapped or not) can have. */
internal fun possibleTypes(schema: GraphQLSchema, type: GraphQLType): List<GraphQLObjectType> = when (val named = GraphQLTypeUtil.unwrapAll(type)) {
    is GraphQLInterfaceType -> schema.getImplementations(named)
    is GraphQLUnionType -> named.types.filterIsInstance<GraphQLObjectType>()
    is GraphQLObjectType -> listOf(named)
    else -> emptyList()
}

/** Random values of a GraphQL type; objects come back empty, for their fields to be generated as they are selected. */
internal object GraphQLValues {
    /**
     * Generated strings use only these lowercase letters.
     */
    private const val letters = "abcdefghijklmnopqrstuvwxyz"

    /**
     * Non-null is unwrapped and nullable types never give null. Lists hold 1 to 3 items. Input
     * objects get only required fields without defaults. Objects, interfaces and unions get an
     * empty mutable map.
     */
    fun generate(type: GraphQLType): Any? = when (type) {
        is GraphQLNonNull -> generate(type.wrappedType)
        is GraphQLList -> List(Random.nextInt(1, 4)) { generate(type.wrappedType) }
        is GraphQLEnumType -> type.values.random().name
        is GraphQLScalarType -> scalar(type.name)
        is GraphQLInputObjectType -> type.fields.filter { GraphQLTypeUtil.isNonNull(it.type) && !it.hasSetDefaultValue() }
            .associate { it.name to generate(it.type) }
        else -> mutableMapOf<String, Any?>()
    }

    /**
     * Int is 1 to 999 and Float is 0.01 to 999.99 in steps of 0.01. Any other scalar name,
     * including ID and custom scalars, gets 5 to 10 random letters.
     */
    private fun scalar(name: String): Any = when (name) {
        "Int" -> Random.nextInt(1, 1000)
        "Float" -> Random.nextInt(1, 100000) / 100.0
        "Boolean" -> Random.nextBoolean()
        else -> String(CharArray(Random.nextInt(5, 11)) { letters.random() })
    }
}
