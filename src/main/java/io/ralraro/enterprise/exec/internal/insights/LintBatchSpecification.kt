/*
 * Identifies one batch specification by id and path, with optional nullable source and profile
 * fields.
 */
package io.ralraro.enterprise.exec.internal.insights

data class LintBatchSpecification(
    val id: String,
    val path: String,
    val downloadUrl: String? = null,
    val profile: String? = null,
    val repositoryUrl: String? = null,
    val repositoryBranch: String? = null,
)
