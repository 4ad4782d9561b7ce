/*
 * Syntax tree of a simple criterion expression. GroupNode is a negated group, "!(...)"; plain
 * parentheses leave no node of their own.
 */
package io.ralraro.arazzo.internal.criterion.expression

import io.ralraro.arazzo.internal.criteria.simple.criterion.expression.ComparisonToken

sealed interface ExpressionNode {
    data class LogicalNode(val left: ExpressionNode, val right: ExpressionNode, val operator: LogicalOperator) : ExpressionNode
    data class ComparisonNode(val left: ExpressionNode, val right: ExpressionNode, val operator: ComparisonToken) : ExpressionNode
    data class GroupNode(val inner: ExpressionNode) : ExpressionNode
    data class LiteralNode(val value: ExpressionValue) : ExpressionNode
    data class VariableNode(val operand: RuntimeOperandPath) : ExpressionNode {
        val reference: Reference get() = Reference(operand.raw)

        data class Reference(val name: String)
    }
    data class MemberNode(val target: ExpressionNode, val member: String) : ExpressionNode
    data class IndexNode(val target: ExpressionNode, val index: Int) : ExpressionNode
}
