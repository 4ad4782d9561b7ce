/*
 * Failures of the git calls that fetch a config repository. They are argument errors to the
 * commands that name the repository.
 */
package io.ralraro.linter.internal.a.b

class GitAuthException : IllegalArgumentException("Authentication to the config repository failed.")

class GitRepoNotFoundException : IllegalArgumentException("The config repository was not found.")

class GitTimeoutException : IllegalArgumentException("The config repository did not answer in time.")

class GitNetworkException(message: String) : IllegalArgumentException(message)
