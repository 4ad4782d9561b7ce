/*
 * Judges the data of a GraphQL response against the operation that asked for it. Every selected field (by alias or
 * name) must be there and nothing else; null only where the type allows it; a list type needs a list, an enum one of
 * its values, an object a map whose fields the sub-selection judges (an abstract type by its __typename, else by any
 * possible type that fits); Int, Float, String, Boolean and ID need values of their kind, custom scalars take any.
 * Failures name the path in the data, such as data.user.name.
 */
package io.ralraro.graphql.internal.spec

import graphql.language.Field
import graphql.language.FragmentDefinition
import graphql.language.FragmentSpread
import graphql.language.InlineFragment
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.TypeName
import graphql.parser.Parser
import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNamedType
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLScalarType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import io.ralraro.core.Result
import java.math.BigDecimal

/**
 * The checker reports every failure it finds, combined through Result.fromResults, rather than
 * stopping at the first.
 */
object ResponseChecker {
    /**
     * A query that does not parse is not caught here; Parser.parse throws to the caller.
     */
    fun check(schema: GraphQLSchema, query: String, operationName: String?, data: Any?): Result {
        val document = Parser.parse(query)
        // With no name, the first operation in the document is checked.
        val operation = document.getDefinitionsOfType(OperationDefinition::class.java).firstOrNull { operationName == null || it.name == operationName }
            ?: return Result.Failure("The query has no operation ${operationName.orEmpty()}")
        // A query or an operation without a keyword uses the query type.
        val root = when (operation.operation) {
            OperationDefinition.Operation.MUTATION -> schema.mutationType
            OperationDefinition.Operation.SUBSCRIPTION -> schema.subscriptionType
            else -> schema.queryType
        } ?: return Result.Failure("The schema has no ${operation.operation.name.lowercase()} type")
        val fragments = document.getDefinitionsOfType(FragmentDefinition::class.java).associateBy { it.name }
        // The root is wrapped as non-null so that missing data fails at "data". Selections are a
        // list because fields that share a response key have their sub-selections merged.
        return Checker(schema, fragments).value(GraphQLNonNull.nonNull(root), listOf(operation.selectionSet), data, "data")
    }

    private class Checker(val schema: GraphQLSchema, val fragments: Map<String, FragmentDefinition>) {
        /**
         * The non-null check must come before the null case, or null would pass for non-null
         * types.
         */
        fun value(type: GraphQLType, selections: List<SelectionSet>, value: Any?, path: String): Result = when {
            type is GraphQLNonNull -> if (value == null) fail(path, "must not be null") else value(type.wrappedType, selections, value, path)
            // Null passes for a nullable type without looking at the selections.
            value == null -> Result.Success()
            type is GraphQLList -> if (value is List<*>) {
                // Each item is checked with the same selections; paths read like
                // data.users[0].name.
                Result.fromResults(value.mapIndexed { index, item -> value(type.wrappedType, selections, item, "$path[$index]") })
            } else fail(path, "expected a list but got ${describe(value)}")
            // Values are compared with enum names, so a non-string value never matches.
            type is GraphQLEnumType -> if (type.values.any { it.name == value }) Result.Success() else {
                fail(path, "expected one of ${type.values.joinToString { it.name }} but got ${describe(value)}")
            }
            type is GraphQLScalarType -> if (fits(type.name, value)) Result.Success() else fail(path, "expected ${type.name} but got ${describe(value)}")
            // What remains are object, interface and union types, which all need a map.
            value !is Map<*, *> -> fail(path, "expected an object of type ${(type as GraphQLNamedType).name} but got ${describe(value)}")
            else -> {
                // With a __typename, only the type of that name is tried. Without one, every
                // possible type is tried, and a Node value passes if it fits either User or Post.
                val typename = value["__typename"]
                val types = possibleTypes(schema, type).filter { typename == null || it.name == typename }
                val results = types.map { fields(it, selections, value, path) }
                // The first success wins. Otherwise the first type's failure is reported, and a
                // __typename naming no possible type fails here.
                results.firstOrNull { it.isSuccess() } ?: results.firstOrNull() ?: fail(path, "__typename $typename is not a possible type of ${(type as GraphQLNamedType).name}")
            }
        }

        /**
         * Keys of the data that were not selected fail, and so do selected keys that are missing,
         * even when their field is nullable.
         */
        private fun fields(type: GraphQLObjectType, selections: List<SelectionSet>, value: Map<*, *>, path: String): Result {
            // Insertion order keeps failures in the order of the selection.
            val selected = LinkedHashMap<String, MutableList<Field>>()
            selections.forEach { collect(type, it, selected) }
            val unexpected = value.keys.map { it.toString() }.filter { it !in selected }.map { fail("$path.$it", "was not selected") }
            return Result.fromResults(unexpected + selected.map { (key, fields) ->
                val field = fields.first()
                val definition = type.getFieldDefinition(field.name)
                when {
                    !value.containsKey(key) -> fail("$path.$key", "is missing")
                    // __typename must equal the concrete type being tried, which is how abstract
                    // types pick between candidates.
                    field.name == "__typename" -> if (value[key] == type.name) Result.Success() else fail("$path.$key", "expected ${type.name} but got ${describe(value[key])}")
                    definition == null -> fail("$path.$key", "${type.name} has no field ${field.name}")
                    else -> value(definition.type, fields.mapNotNull { it.selectionSet }, value[key], "$path.$key")
                }
            })
        }

        /**
         * Fragments add their fields only when their type condition covers this object type.
         */
        private fun collect(type: GraphQLObjectType, selectionSet: SelectionSet, into: MutableMap<String, MutableList<Field>>) {
            selectionSet.selections.forEach { selection ->
                when (selection) {
                    is Field -> into.getOrPut(selection.resultKey) { mutableListOf() }.add(selection)
                    is InlineFragment -> if (applies(selection.typeCondition, type)) collect(type, selection.selectionSet, into)
                    is FragmentSpread -> fragments[selection.name]?.takeIf { applies(it.typeCondition, type) }?.let { collect(type, it.selectionSet, into) }
                }
            }
        }

        /**
         * No condition always applies. An unknown type name never does. An interface or union
         * applies when the object is among its possible types.
         */
        private fun applies(condition: TypeName?, type: GraphQLObjectType): Boolean =
            condition == null || schema.getType(condition.name)?.let { type in possibleTypes(schema, it) } == true

        /**
         * Int needs a whole number of fewer than 32 bits, from -2147483648 to 2147483647: 3.0
         * passes and 2147483648 fails. ID takes a string or a whole number.
         */
        private fun fits(scalar: String, value: Any): Boolean = when (scalar) {
            "Int" -> value is Number && isWhole(value) && BigDecimal(value.toString()).toBigInteger().bitLength() < 32
            "Float" -> value is Number
            "String" -> value is String
            "Boolean" -> value is Boolean
            "ID" -> value is String || (value is Number && isWhole(value))
            else -> true
        }

        /**
         * 3.50 strips to 3.5, with scale 1, so it is not whole. 300 strips to 3E+2, with scale -2,
         * so it is.
         */
        private fun isWhole(value: Number) = BigDecimal(value.toString()).stripTrailingZeros().scale() <= 0

        /**
         * Other values show their Kotlin class name in lowercase, such as "int 5" or "double 1.5".
         */
        private fun describe(value: Any?): String = when (value) {
            is String -> "string \"$value\""
            is Map<*, *> -> "an object"
            is List<*> -> "a list"
            null -> "null"
            else -> "${value::class.simpleName?.lowercase()} $value"
        }

        /**
         * The breadcrumb is the path in the data, so failures point at fields such as
         * data.user.name.
         */
        private fun fail(path: String, message: String) = Result.Failure(message, breadCrumb = path)
    }
}
