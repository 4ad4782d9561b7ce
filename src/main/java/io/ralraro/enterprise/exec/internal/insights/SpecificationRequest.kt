/*
 * One specification of a lint batch as ApiOptions lints it: id, path, download URL, requested
 * profile, and the repository URL and branch that its SARIF report names.
 */
package io.ralraro.enterprise.exec.internal.insights

typealias SpecificationRequest = LintBatchSpecification
