/*
 * Maps a GraphQL step's operation to what generation needs. map(context) lists the operation's
 * variables as the values the step asks for, each with the pattern of its schema type (a variable
 * without "!" may also be null; input objects give objects whose non-null fields without a default
 * are required; enums give their values). map(stepId, context, arguments) binds each resolved
 * argument of that step to its variable (a VARIABLE parameter) and gives the operation to send:
 * the step's own query with every response field in use selected, fields the query lacks being
 * added (an object field added last selects __typename).
 */
package io.ralraro.arazzo.internal.generation.mutation

import graphql.language.ArrayValue
import graphql.language.AstPrinter
import graphql.language.BooleanValue
import graphql.language.Document
import graphql.language.EnumValue
import graphql.language.Field
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.Type
import graphql.language.TypeName
import graphql.schema.GraphQLEnumType
import graphql.schema.GraphQLFieldsContainer
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLScalarType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeUtil
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.generation.ArgumentBinding
import io.ralraro.arazzo.internal.generation.GraphQLArgument
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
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

object OutputMapper {
    // The operation to send, printed back as query text.
    data class OperationOutputs(val document: Document) {
        /**
         * AstPrinter.printAst prints the whole document, so every definition in it comes out, not
         * only the operation that withUsedFields rewrote.
         */
        fun toGraphQLString(): String = AstPrinter.printAst(document)
    }

    /**
     * mutations holds only the variable bindings of one step, and outputs holds the document that
     * withUsedFields gives for the same context.
     */
    data class MappedOperation(val outputs: OperationOutputs, val mutations: List<ArgumentBinding>)

    /**
     * Gives one mapping per variable definition, in the order the operation declares them, with
     * the variable's name as both key and sourceName. A default literal goes through nativeOf and
     * then ExpressionHelper.toValue, and a variable with no default gets a null defaultValue.
     */
    fun map(context: MutationContext): List<OutputMapping> {
        val schema = context.operation.resolver3
        return operationOf(context).variableDefinitions.map { variable ->
            OutputMapping(
                key = variable.name,
                pattern = typePattern(variable.type, schema),
                sourceName = variable.name,
                defaultValue = variable.defaultValue?.let { ExpressionHelper.toValue(nativeOf(it)) }
            )
        }
    }

    /**
     * Arguments of other steps are dropped by stepId. When none is left, the bindings are empty
     * but the rewritten document is still returned.
     */
    fun map(stepId: String, context: MutationContext, arguments: List<GraphQLArgument>): MappedOperation {
        val bindings = arguments.filter { it.stepId == stepId }.map { argument ->
            ArgumentBinding.ParameterBinding(argument.mapping.key, ParameterLocation.VARIABLE, argument.response)
        }
        return MappedOperation(OperationOutputs(withUsedFields(context)), bindings)
    }

    /**
     * With an operation name, the first operation of that name is taken. Without one, singleOrNull
     * gives null for zero or several operations, and both cases throw ContractException.
     */
    private fun operationOf(context: MutationContext): OperationDefinition {
        val operations = context.operation.parsedDocument.getDefinitionsOfType(OperationDefinition::class.java)
        val name = context.operation.operationName
        return (if (name != null) operations.firstOrNull { it.name == name } else operations.singleOrNull())
            ?: throw ContractException("The GraphQL document holds no operation ${name ?: "to run"}")
    }

    /**
     * Each used path is applied to the selection left by the one before, so later paths see fields
     * added earlier. Example: with paths [me, id] and [me, name] on "{ me { id } }", the first
     * changes nothing and the second adds name under me.
     */
    private fun withUsedFields(context: MutationContext): Document {
        val operation = operationOf(context)
        val schema = context.operation.resolver3
        // A missing mutation or subscription type leaves rootType null. select then still follows
        // fields already in the query but adds none.
        val rootType: GraphQLFieldsContainer? = when (operation.operation) {
            OperationDefinition.Operation.MUTATION -> schema.mutationType
            OperationDefinition.Operation.SUBSCRIPTION -> schema.subscriptionType
            else -> schema.queryType
        }
        val selectionSet = context.usedPaths.fold(operation.selectionSet) { selection, path -> select(selection, path, rootType) }
        // select hands back the very same selection set when it added nothing, so an unchanged
        // operation returns the parsed document itself.
        if (selectionSet == operation.selectionSet) return context.operation.parsedDocument
        val updated = operation.transform { it.selectionSet(selectionSet) }
        val document = context.operation.parsedDocument
        // Definitions are compared by identity, so only the chosen operation is replaced and all
        // the others keep their places.
        return document.transform { builder -> builder.definitions(document.definitions.map { if (it === operation) updated else it }) }
    }

    // The selection with the field path (response keys) selected, adding the fields it lacks.
    private fun select(selection: SelectionSet?, path: List<String>, type: GraphQLFieldsContainer?): SelectionSet? {
        // An empty path means the field has been reached, so its selection is kept as it is.
        if (path.isEmpty()) return selection
        val selections = selection?.selections.orEmpty()
        val key = path.first()
        // Fields are found by response key, alias first, and only direct fields are searched, not
        // fragments.
        val existing = selections.filterIsInstance<Field>().firstOrNull { (it.alias ?: it.name) == key }
        // The schema is asked for the field's real name when the field exists, because the path
        // holds its alias. fieldType is null for scalars, enums and unknown fields, which stops
        // the descent into schema types.
        val fieldType = type?.getFieldDefinition(existing?.name ?: key)?.type?.let { GraphQLTypeUtil.unwrapAll(it) as? GraphQLFieldsContainer }
        // A field can be added only where the schema says the type has it.
        if (existing == null && (type == null || type.getFieldDefinition(key) == null)) return selection
        val field = existing ?: Field.newField(key).build()
        // When the rest of the path leaves a field without a selection, an object-typed field gets
        // __typename and a scalar field gets none. Example: path [me], with me absent and of an
        // object type, adds "me { __typename }".
        val inner = select(field.selectionSet, path.drop(1), fieldType)
            ?: if (fieldType != null) SelectionSet.newSelectionSet().selection(Field.newField("__typename").build()).build() else null
        // Returning the same outer selection here is what lets callers up the chain, and the check
        // in withUsedFields, see that nothing was added.
        if (existing != null && inner == existing.selectionSet) return selection
        val updated = field.transform { it.selectionSet(inner) }
        // A new field goes after the existing selections, and an updated field keeps its place.
        val fields = if (existing == null) selections + updated else selections.map { if (it === existing) updated else it }
        return SelectionSet.newSelectionSet().selections(fields).build()
    }

    /**
     * Example: "[Int!]" gives nullable(ListPattern(NumberPattern(isDoubleFormat = false))). The
     * list may be null, but its items may not.
     */
    private fun typePattern(type: Type<*>, schema: GraphQLSchema): Pattern = when (type) {
        is NonNullType -> requiredPattern(type.type, schema)
        else -> nullable(requiredPattern(type, schema))
    }

    /**
     * The schema's own types are tried first. A name the schema lacks falls back to the built-in
     * scalars, and any other name throws ContractException.
     */
    private fun requiredPattern(type: Type<*>, schema: GraphQLSchema): Pattern = when (type) {
        is NonNullType -> requiredPattern(type.type, schema)
        is ListType -> ListPattern(typePattern(type.type, schema))
        // Built-in scalars a schema does not use are missing from its types.
        is TypeName -> schema.getType(type.name)?.let { namedPattern(it, emptySet()) }
            ?: if (type.name in BUILT_IN_SCALARS) scalarPattern(type.name) else throw ContractException("The schema has no type ${type.name}")
        else -> throw ContractException("Unsupported GraphQL type $type")
    }

    /**
     * Same rules as typePattern, but on the schema's types, which input object fields use. seen is
     * passed down unchanged.
     */
    private fun schemaPattern(type: GraphQLType, seen: Set<String>): Pattern = when (type) {
        is GraphQLNonNull -> schemaRequiredPattern(type.wrappedType, seen)
        else -> nullable(schemaRequiredPattern(type, seen))
    }

    private fun schemaRequiredPattern(type: GraphQLType, seen: Set<String>): Pattern = when (type) {
        is GraphQLNonNull -> schemaRequiredPattern(type.wrappedType, seen)
        is GraphQLList -> ListPattern(schemaPattern(type.wrappedType, seen))
        else -> namedPattern(type, seen)
    }

    /**
     * seen gains a type's name only for that type's own fields, so a type used twice side by side
     * is expanded both times. Example: input Node { child: Node } gives { "child?":
     * nullable(free-form object) }.
     */
    private fun namedPattern(type: GraphQLType, seen: Set<String>): Pattern = when (type) {
        is GraphQLScalarType -> scalarPattern(type.name)
        is GraphQLEnumType -> AnyPattern(type.values.map { ExactValuePattern(StringValue(it.name)) })
        // An input type met again inside itself stands for any object, so recursive inputs end.
        is GraphQLInputObjectType -> if (type.name in seen) JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm) else JSONObjectPattern(
            type.fieldDefinitions.associate { field ->
                val required = GraphQLTypeUtil.isNonNull(field.type) && !field.hasSetDefaultValue()
                (if (required) field.name else "${field.name}?") to schemaPattern(field.type, seen + type.name)
            }
        )
        else -> throw ContractException("Unsupported GraphQL input type ${GraphQLTypeUtil.simplePrint(type)}")
    }

    private val BUILT_IN_SCALARS = setOf("Int", "Float", "String", "Boolean", "ID")

    // Custom scalars are read as strings.
    private fun scalarPattern(name: String): Pattern = when (name) {
        "Int" -> NumberPattern(isDoubleFormat = false)
        "Float" -> NumberPattern()
        "Boolean" -> BooleanPattern()
        else -> StringPattern()
    }

    /**
     * RequestMatching.core and PatternSources.ofChoice read this two-member shape, one pattern
     * plus NullPattern, as a nullable of that one pattern.
     */
    private fun nullable(pattern: Pattern): Pattern = AnyPattern(listOf(pattern, NullPattern))

    /**
     * IntValue and FloatValue give graphql-java's BigInteger and BigDecimal values. Variable
     * references and null literals fall to null.
     */
    private fun nativeOf(value: graphql.language.Value<*>): Any? = when (value) {
        is graphql.language.StringValue -> value.value
        is IntValue -> value.value
        is FloatValue -> value.value
        is BooleanValue -> value.isValue
        is EnumValue -> value.name
        is ArrayValue -> value.values.map(::nativeOf)
        is ObjectValue -> value.objectFields.associate { it.name to nativeOf(it.value) }
        else -> null
    }
}
