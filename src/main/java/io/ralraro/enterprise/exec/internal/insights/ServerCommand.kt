/*
 * The lint server as the command tree registers it: `lint-server` is a leaf command of its own (its
 * name already says what it serves), so the registered ServerCommand is LintServerCommand itself.
 */
package io.ralraro.enterprise.exec.internal.insights

typealias ServerCommand = LintServerCommand
