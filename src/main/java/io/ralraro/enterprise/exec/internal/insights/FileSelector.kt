/*
 * Picks the files that `lint` lints from its arguments: a file is taken as given; a folder is
 * searched, hidden folders skipped, for .yaml, .yml and .json files that declare an openapi or
 * swagger version, leaving out the linter config itself. A path that does not exist is an argument
 * error.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.spec.parser.OpenApiDocumentParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

object FileSelector {
    fun select(files: List<String>, configPath: Path?): List<String> {
        val config = configPath?.toAbsolutePath()?.normalize()
        return files.flatMap { file ->
            val path = Path.of(file)
            require(Files.exists(path)) { "File not found: $file" }
            if (!Files.isDirectory(path)) return@flatMap listOf(file)
            Files.walk(path).use { paths ->
                paths.filter { Files.isRegularFile(it) && isSpecification(it) && it.toAbsolutePath().normalize() != config }
                    .filter { candidate -> path.relativize(candidate).none { it.name.startsWith(".") } }
                    .map(Path::toString).sorted().toList()
            }
        }.distinct()
    }

    private fun isSpecification(path: Path): Boolean =
        path.extension.lowercase() in setOf("yaml", "yml", "json") &&
            runCatching { OpenApiDocumentParser.detectVersion(Files.readString(path)) }.isSuccess
}
