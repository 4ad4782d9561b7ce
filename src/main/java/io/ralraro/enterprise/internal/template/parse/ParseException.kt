/*
 * Carries one diagnostic and is built without a stack trace, so throwing it is cheap.
 */
package io.ralraro.enterprise.internal.template.parse

import io.ralraro.enterprise.internal.template.TemplateDiagnostic

class ParseException(val error: TemplateDiagnostic) : RuntimeException(null, null, false, false)
