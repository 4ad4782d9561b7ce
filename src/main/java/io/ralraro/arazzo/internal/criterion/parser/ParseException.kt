package io.ralraro.arazzo.internal.criterion.parser

import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic

// Carries a diagnostic only; suppression and stack trace are disabled.
internal class ParseException(
    val error: CriterionExpressionDiagnostic
) : RuntimeException(null, null, false, false)
