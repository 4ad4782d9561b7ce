/*
 * Turns a simple-criterion expression string into a tree of Criterion objects. ExpressionParser
 * parses the text, and each logical node becomes a CompositeResult over its two operands. Each
 * comparison becomes a ValueCriterion whose operator family is chosen by the type of the
 * right-hand literal. When the right side is a variable, building is put off in a
 * DeferredCriterion until its value is known. That value is then turned into a literal and takes
 * the same path. Parse failures and unsupported node shapes surface as ContractException.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.criteria.evaluation.BooleanOperator
import io.ralraro.arazzo.internal.criteria.evaluation.CompositeResult
import io.ralraro.arazzo.internal.criteria.evaluation.DeferredCriterion
import io.ralraro.arazzo.internal.criteria.evaluation.MatchMarker
import io.ralraro.arazzo.internal.criteria.evaluation.NullOperator
import io.ralraro.arazzo.internal.criteria.evaluation.NumericOperator
import io.ralraro.arazzo.internal.criteria.evaluation.StringOperator
import io.ralraro.arazzo.internal.criteria.evaluation.ValueCriterion
import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criteria.simple.criterion.expression.ComparisonToken
import io.ralraro.arazzo.internal.criterion.expression.ExpressionNode
import io.ralraro.arazzo.internal.criterion.expression.ExpressionValue
import io.ralraro.arazzo.internal.criterion.expression.LogicalOperator
import io.ralraro.arazzo.internal.criterion.parser.ExpressionParser
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.stripDollarPrefix
import io.ralraro.core.pattern.ContractException

internal class SimpleCriterionFactory: CriterionFactory {
    override fun create(criteria: SuccessCriterion): Criterion {
        // A mismatched type fails with IllegalArgumentException rather than ContractException.
        require(criteria.type == CriteriaType.SIMPLE) { "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}" }
        return when (val result = ExpressionParser.parse(criteria.expression)) {
            is CriterionResult.Success -> fromNode(result.value)
            is CriterionResult.Failure -> throw failure(criteria.expression, result.diagnostics)
        }
    }

    /**
     * All diagnostic messages are joined into one; diagnostics "a" and "b" give the message "a;
     * b", with the full expression as the second argument.
     */
    private fun failure(expression: String, diagnostics: List<CriterionExpressionDiagnostic>): ContractException {
        return ContractException(
            diagnostics.joinToString("; ") { it.message },
            expression
        )
    }

    private fun fromNode(node: ExpressionNode): Criterion {
        return when (node) {
            is ExpressionNode.LogicalNode -> fromLogical(node)
            is ExpressionNode.ComparisonNode -> fromComparison(node)
            is ExpressionNode.GroupNode -> fromNode(node.inner).negate()
            else -> throw ContractException(
                "Unsupported expression: $node",
                node.toString()
            )
        }
    }

    private fun fromLogical(node: ExpressionNode.LogicalNode): Criterion {
        // Both operands are built eagerly, left first; each logical node has exactly two operands,
        // so longer chains become nested composites rather than one flat list.
        val operands = listOf(fromNode(node.left), fromNode(node.right))
        return when (node.operator) {
            LogicalOperator.AND -> CompositeResult(operands, CompositeResult.CombineMode.AND)
            LogicalOperator.OR -> CompositeResult(operands, CompositeResult.CombineMode.OR)
        }
    }

    private fun fromComparison(node: ExpressionNode.ComparisonNode): Criterion {
        // The left side must reduce to a path string; a literal or other node on the left throws
        // here.
        val subject = variableName(node.left)
        return when (val rightValue = node.right) {
            is ExpressionNode.LiteralNode -> fromLiteral(node, subject, rightValue.value)
            is ExpressionNode.VariableNode -> fromVariable(node, subject, rightValue)
            else -> throw ContractException(
                "Unsupported right side of comparison: $rightValue",
                subject
            )
        }
    }

    private fun fromVariable(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        rightValue: ExpressionNode.VariableNode
    ): Criterion {
        // The readable form keeps the right-hand reference as written and is used only to describe
        // the deferred criterion.
        val originalExpression = "$subject ${node.operator.symbol} ${rightValue.reference.name}"
        // The lookup key is stripped and canonicalized the same way as a left-hand variable, so it
        // matches subject paths.
        val lookupToken = PathSegment2.canonicalize(rightValue.reference.name.stripDollarPrefix())
        // The lambda runs later with the resolved value and reuses this node's operator.
        return DeferredCriterion(lookupToken, originalExpression) { resolved ->
            fromValue(node, subject, resolved, node.operator)
        }
    }

    private fun fromValue(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        value: Any?,
        lastToken: ComparisonToken
    ): ValueCriterion<*> {
        // Only null, String, Boolean and Number are accepted. A number is turned back into text
        // and parsed again by toNumber, so Int 42 stays an Int and Double 3.0 stays a Double.
        val literal = when (value) {
            null -> ExpressionValue.NullValue
            is String -> ExpressionValue.StringValue(value, value)
            is Boolean -> ExpressionValue.BooleanValue(value)
            is Number -> ExpressionValue.NumberValue(value.toString())
            else -> throw ContractException(
                "Unsupported RHS literal type ${value::class.simpleName} $value",
                "$subject $lastToken $value"
            )
        }
        // A resolved value ends in the same builder as a literal written in the expression.
        return fromLiteral(node, subject, literal)
    }

    private fun fromLiteral(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        literal: ExpressionValue
    ): ValueCriterion<*> {
        // The literal's type picks the operator family; a string on the right always uses
        // StringOperator, whatever the comparison symbol.
        return when (literal) {
            is ExpressionValue.NullValue -> nullCriterion(node, subject, literal)
            is ExpressionValue.StringValue -> stringCriterion(node, subject, literal)
            is ExpressionValue.NumberValue -> numberCriterion(node, subject, literal)
            is ExpressionValue.BooleanValue -> booleanCriterion(node, subject, literal)
        }
    }

    private fun numberCriterion(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        literal: ExpressionValue
    ): ValueCriterion<Number> {
        // fromLiteral's dispatch already guarantees this type; the require also smart-casts
        // `literal` for the line below.
        require(literal is ExpressionValue.NumberValue) {
            "Right side of the expressions must be numeric literal, not $literal"
        }
        // The parsed token's symbol is mapped into the numeric operator family.
        val reference = NumericOperator.fromSymbol(node.operator.symbol)
        return ValueCriterion(subject, reference, literal.raw.toNumber())
    }

    private fun stringCriterion(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        literal: ExpressionValue
    ): ValueCriterion<String> {
        require(literal is ExpressionValue.StringValue) {
            "Right side of the expressions must be string literal, not $literal"
        }
        val reference = StringOperator.fromSymbol(node.operator.symbol)
        return ValueCriterion(subject, reference, literal.value)
    }

    private fun booleanCriterion(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        literal: ExpressionValue
    ): ValueCriterion<Boolean> {
        require(literal is ExpressionValue.BooleanValue) {
            "Right side of the expressions must be boolean literal, not $literal"
        }
        val reference = BooleanOperator.fromSymbol(node.operator.symbol)
        return ValueCriterion(subject, reference, literal.value)
    }

    private fun nullCriterion(
        node: ExpressionNode.ComparisonNode,
        subject: String,
        literal: ExpressionValue
    ): ValueCriterion<MatchMarker> {
        require(literal is ExpressionValue.NullValue) {
            "Right side of comparison must be null literal, not $literal"
        }
        val reference = NullOperator.fromSymbol(node.operator.symbol)
        // A null comparison carries MatchMarker.NULL as its expected value instead of a Kotlin
        // null.
        return ValueCriterion(subject, reference, MatchMarker.NULL)
    }

    /**
     * Text with a dot becomes a Double; otherwise Int, then Long, then Double is tried. "42" gives
     * Int, "3000000000" overflows Int and gives Long, "1e3" gives Double 1000.0, and non-numeric
     * text throws NumberFormatException.
     */
    private fun String.toNumber(): Number {
        return when {
            "." in this -> this.toDouble()
            else -> this.toIntOrNull() ?: this.toLongOrNull() ?: this.toDouble()
        }
    }

    /**
     * Builds the subject path recursively from the root variable: a member `b` and then an index
     * `0` on variable v give `<v>.b[0]`, where `<v>` is the stripped, canonicalized name.
     */
    private fun variableName(node: ExpressionNode): String {
        return when (node) {
            is ExpressionNode.VariableNode -> PathSegment2.canonicalize(node.reference.name.stripDollarPrefix())
            is ExpressionNode.MemberNode -> "${variableName(node.target)}.${node.member}"
            is ExpressionNode.IndexNode -> "${variableName(node.target)}[${node.index}]"
            else -> throw ContractException(
                "Left side of comparison must be a variable, not $node",
                node.toString()
            )
        }
    }
}
