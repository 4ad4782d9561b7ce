/*
 * The response body of one root field of a GraphQL schema. patternFor gives the value a query's
 * selection of that field takes: objects hold the selected fields (under their aliases), lists and
 * non-null types follow the schema, and nullable fields also accept null. defaultPattern accepts
 * any value, for when no query is at hand.
 */
package io.ralraro.graphql.internal.pattern

import graphql.language.Document
import graphql.language.Field
import graphql.language.FragmentDefinition
import graphql.language.FragmentSpread
import graphql.language.InlineFragment
import graphql.language.SelectionSet
import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLFieldsContainer
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLOutputType
import graphql.schema.GraphQLScalarType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLTypeUtil
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Equality and hashing come only from the two names. The pattern holds no schema or query;
 * patternFor takes them as arguments each time it is called.
 */
data class GraphqlResponsePattern(val rootTypeName: String, val fieldName: String) : Pattern {
    /**
     * For example, root type Query and field user give "Query.user".
     */
    override val typeName: String get() = "$rootTypeName.$fieldName"

    /**
     * Matching, generating and parsing all go to defaultPattern, so used as a plain Pattern this
     * accepts any value. Only patternFor gives a pattern shaped by a query.
     */
    override fun matches(value: Value, resolver: Resolver): Result = defaultPattern().matches(value, resolver)
    override fun generate(resolver: Resolver): Value = defaultPattern().generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = defaultPattern().parse(value, resolver)

    /**
     * AnythingPattern is shared, so every instance returns the same pattern.
     */
    fun defaultPattern(): Pattern = AnythingPattern

    /**
     * Throws ContractException when the root type is missing or has no fields, or when it lacks
     * the field. Fragments are indexed by name once here, so spreads at any depth can be resolved.
     */
    fun patternFor(field: Field, document: Document, schema: GraphQLSchema): Pattern {
        val root = schema.getType(rootTypeName) as? GraphQLFieldsContainer
            ?: throw ContractException("The schema has no type $rootTypeName")
        val definition = root.getFieldDefinition(fieldName) ?: throw ContractException("$rootTypeName has no field $fieldName")
        val fragments = document.getDefinitionsOfType(FragmentDefinition::class.java).associateBy { it.name }
        return typePattern(definition.type, field.selectionSet, schema, fragments)
    }

    private fun typePattern(type: GraphQLOutputType, selection: SelectionSet?, schema: GraphQLSchema, fragments: Map<String, FragmentDefinition>): Pattern {
        // Only one outer non-null is stripped. Nullability is decided below from the original
        // type. For [User!], the list is handled here, and its element type User! is non-null and
        // gives a bare object pattern.
        val pattern = when (val inner = GraphQLTypeUtil.unwrapNonNull(type)) {
            is GraphQLList -> ListPattern(typePattern(inner.wrappedType as GraphQLOutputType, selection, schema, fragments))
            is GraphQLScalarType -> scalarPattern(inner.name)
            is GraphQLEnumType -> AnyPattern(inner.values.map { ExactValuePattern(StringValue(it.name)) }, extensions = emptyMap())
            is GraphQLObjectType -> objectPattern(inner, selection, schema, fragments)
            // Unions and interfaces: the members a query picks differ per object, so any object is accepted.
            else -> JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm)
        }
        // A nullable type becomes a choice between its pattern and null. String gives Any(String,
        // Null), while String! gives String alone.
        return if (type is GraphQLNonNull) pattern else AnyPattern(listOf(pattern, NullPattern), extensions = emptyMap())
    }

    /**
     * A list passes its element type the same selection set, so a list of objects ends up here
     * with the field's own selection.
     */
    private fun objectPattern(type: GraphQLFieldsContainer, selection: SelectionSet?, schema: GraphQLSchema, fragments: Map<String, FragmentDefinition>): Pattern {
        val fields = selectedFields(selection, fragments)
        // A scalar-free selection or a missing selection set gives no fields, so any object is
        // accepted.
        if (fields.isEmpty()) return JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm)
        // The key is the alias when there is one: "me: user" gives the key "me". If two selections
        // share a key, associate keeps the last.
        return JSONObjectPattern(fields.associate { selected ->
            val key = selected.alias ?: selected.name
            // __typename is not among a type's field definitions, so it is matched as a plain
            // string.
            key to if (selected.name == "__typename") StringPattern() else {
                // A selected field the type lacks throws ContractException rather than being
                // skipped.
                val definition = type.getFieldDefinition(selected.name)
                    ?: throw ContractException("${type.name} has no field ${selected.name}")
                typePattern(definition.type, selected.selectionSet, schema, fragments)
            }
        })
    }

    // The fields of a selection set, with those of its fragments in place.
    private fun selectedFields(selection: SelectionSet?, fragments: Map<String, FragmentDefinition>): List<Field> =
        selection?.selections.orEmpty().flatMap { item ->
            when (item) {
                is Field -> listOf(item)
                is InlineFragment -> selectedFields(item.selectionSet, fragments)
                is FragmentSpread -> selectedFields(fragments[item.name]?.selectionSet, fragments)
                else -> emptyList()
            }
        }

    /**
     * Int rejects non-integral numbers, while Float accepts both kinds. Custom scalars match
     * anything.
     */
    private fun scalarPattern(name: String): Pattern = when (name) {
        "Int" -> NumberPattern(isDoubleFormat = false)
        "Float" -> NumberPattern()
        "Boolean" -> BooleanPattern()
        "String", "ID" -> StringPattern()
        else -> AnythingPattern
    }
}
