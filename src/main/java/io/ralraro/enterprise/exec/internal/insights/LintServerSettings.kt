/*
 * The lint server's validated startup settings, under the name LintServerCommand and LintServer use.
 */
package io.ralraro.enterprise.exec.internal.insights

typealias LintServerSettings = LintServerStartupSettings
