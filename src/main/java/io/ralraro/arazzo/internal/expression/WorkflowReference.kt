/*
 * An expression node whose text joins the given segment and tail through ExpressionParts.join.
 */
package io.ralraro.arazzo.internal.expression

class WorkflowReference(segment: PathSegment2, tail: String) :
    ExpressionNode(ExpressionParts.join(segment, tail))
