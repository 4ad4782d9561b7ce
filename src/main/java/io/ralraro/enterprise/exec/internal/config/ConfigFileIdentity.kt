/*
 * The identity of a config file: the lowercase hex SHA-256 of its bytes, so any edit changes it.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

object ConfigFileIdentity {
    fun sha256(file: File): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.readBytes()))
}
