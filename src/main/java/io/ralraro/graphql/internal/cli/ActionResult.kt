/*
 * Compares two GraphQL specifications for backward compatibility: clients written against the older one must keep
 * working with the newer. Breaking: a type removed or changed in kind; a field removed, or its type changed other
 * than by becoming non-null; an argument or input field removed, a required one added, or its type changed other
 * than by becoming nullable; an enum value, union member or implemented interface removed. One result per type of
 * the older specification, built-in scalars aside (a schema only holds those it uses).
 */
package io.ralraro.graphql.internal.cli

import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLFieldsContainer
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLInputType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNamedType
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeUtil
import graphql.schema.GraphQLUnionType
import graphql.schema.idl.ScalarInfo
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.graphql.internal.spec.FeatureLoader

/**
 * compare, compareType, fields and inputs each return a list of Result failures, and outputFits,
 * inputFits and sameShape only answer whether an old type can turn into a new one; nothing is kept
 * between calls.
 */
object ActionResult {
    /**
     * One field argument or input field, reduced to what inputs compares; required means non-null
     * with no default, so a caller must supply it.
     */
    private class Input(val name: String, val type: GraphQLInputType, val required: Boolean)

    fun compare(older: IFeature, newer: IFeature): Results {
        /**
         * The newer schema is built once, and each older type is looked up in it by name.
         */
        val new = FeatureLoader.schemaOf(newer as Feature)
        /**
         * Names starting with "__" are reserved for introspection types and are skipped; sorting
         * by name keeps the order of results the same from run to run.
         */
        return Results(FeatureLoader.schemaOf(older as Feature).typeMap.values.filterNot { it.name.startsWith("__") || ScalarInfo.isGraphqlSpecifiedScalar(it.name) }
            .sortedBy { it.name }.map { compareType(it, new.getType(it.name) as GraphQLNamedType?) })
    }

    private fun compareType(old: GraphQLNamedType, new: GraphQLNamedType?): Result {
        // A removed type gives one failure, and none of its members are checked.
        if (new == null) return fail(old.name, "type ${old.name} was removed")
        // Comparing the Kotlin classes catches a change of kind, e.g. "User changed from object to
        // interface".
        if (new::class != old::class) return fail(old.name, "${old.name} changed from ${kind(old)} to ${kind(new)}")
        // The object branch comes before the fields-container branch because object types are
        // fields containers too; the second branch covers interfaces.
        val failures = when (old) {
            is GraphQLObjectType -> fields(old, new as GraphQLFieldsContainer) + old.interfaces
                .filter { type -> (new as GraphQLObjectType).interfaces.none { it.name == type.name } }
                .map { fail(old.name, "${old.name} no longer implements ${it.name}") }
            is GraphQLFieldsContainer -> fields(old, new as GraphQLFieldsContainer)
            is GraphQLInputObjectType -> inputs(old.name, old.fields.map { Input(it.name, it.type, isRequired(it.type, it.hasSetDefaultValue())) },
                (new as GraphQLInputObjectType).fields.map { Input(it.name, it.type, isRequired(it.type, it.hasSetDefaultValue())) })
            is GraphQLEnumType -> old.values.filter { (new as GraphQLEnumType).getValue(it.name) == null }.map { fail("${old.name}.${it.name}", "enum value ${it.name} was removed") }
            is GraphQLUnionType -> old.types.filter { type -> (new as GraphQLUnionType).types.none { it.name == type.name } }
                .map { fail(old.name, "union member ${it.name} was removed") }
            else -> emptyList()
        }
        return Result.fromResults(failures)
    }

    private fun fields(old: GraphQLFieldsContainer, new: GraphQLFieldsContainer): List<Result> = old.fieldDefinitions.flatMap { field ->
        val crumb = "${old.name}.${field.name}"
        // A removed field stops here, so its arguments are not compared.
        val newField = new.getFieldDefinition(field.name) ?: return@flatMap listOf(fail(crumb, "field ${field.name} was removed"))
        // takeUnless keeps the failure only when the types don't fit; otherwise it is null and
        // listOfNotNull drops it.
        val typeChange = fail(crumb, "type changed from ${print(field.type)} to ${print(newField.type)}").takeUnless { outputFits(field.type, newField.type) }
        fun arguments(of: graphql.schema.GraphQLFieldDefinition) = of.arguments.map { Input(it.name, it.type, isRequired(it.type, it.hasSetDefaultValue())) }
        listOfNotNull(typeChange) + inputs(crumb, arguments(field), arguments(newField))
    }

    /**
     * Checks three things: inputs missing by name, new inputs that are required, and type changes
     * of inputs present in both; a new optional input is not reported.
     */
    private fun inputs(crumb: String, old: List<Input>, new: List<Input>): List<Result> =
        old.filter { input -> new.none { it.name == input.name } }.map { fail("$crumb.${it.name}", "${it.name} was removed") } +
            new.filter { input -> input.required && old.none { it.name == input.name } }.map { fail("$crumb.${it.name}", "required ${it.name} was added") } +
            old.mapNotNull { input ->
                val newInput = new.firstOrNull { it.name == input.name } ?: return@mapNotNull null
                fail("$crumb.${input.name}", "type changed from ${print(input.type)} to ${print(newInput.type)}").takeUnless { inputFits(input.type, newInput.type) }
            }

    // A newer output type may be stricter: String may become String!.
    private fun outputFits(old: GraphQLType, new: GraphQLType): Boolean = when {
        // With old String and new String!, the new non-null is unwrapped and the recursion
        // compares String with String, so it fits; with old String! and new String, the next
        // branch gives false.
        new is GraphQLNonNull -> outputFits(if (old is GraphQLNonNull) old.wrappedType else old, new.wrappedType)
        old is GraphQLNonNull -> false
        else -> sameShape(old, new, ::outputFits)
    }

    // A newer input type may be looser: String! may become String.
    private fun inputFits(old: GraphQLType, new: GraphQLType): Boolean = when {
        // With old [Int!]! and new [Int], both non-nulls on the old side unwrap, lists match, and
        // Int against Int fits.
        old is GraphQLNonNull -> inputFits(old.wrappedType, if (new is GraphQLNonNull) new.wrappedType else new)
        new is GraphQLNonNull -> false
        else -> sameShape(old, new, ::inputFits)
    }

    /**
     * Lists must line up at the same depth on both sides; under all wrappers, named types are
     * compared only by name.
     */
    private fun sameShape(old: GraphQLType, new: GraphQLType, fits: (GraphQLType, GraphQLType) -> Boolean): Boolean = when {
        old is GraphQLList && new is GraphQLList -> fits(old.wrappedType, new.wrappedType)
        old is GraphQLList || new is GraphQLList -> false
        else -> (old as GraphQLNamedType).name == (new as GraphQLNamedType).name
    }

    /**
     * e.g. "limit: Int! = 10" has a default, so it is not required.
     */
    private fun isRequired(type: GraphQLType, hasDefault: Boolean) = GraphQLTypeUtil.isNonNull(type) && !hasDefault

    /**
     * e.g. GraphQLInputObjectType gives "inputobject".
     */
    private fun kind(type: GraphQLNamedType) = type.javaClass.simpleName.removePrefix("GraphQL").removeSuffix("Type").lowercase()

    private fun print(type: GraphQLType) = GraphQLTypeUtil.simplePrint(type)

    /**
     * The crumb names the type, field or input that broke, e.g. "Query.user.id".
     */
    private fun fail(crumb: String, message: String) = Result.Failure(message, breadCrumb = crumb)
}
