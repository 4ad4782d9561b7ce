/*
 * Helper functions for the HTML report: they open a URL in the system browser, copy classpath
 * resources to disk, stage the report's asset files and format durations. copyReportAssets calls
 * copyResource for each asset, and copyResource reads through getClasspathResource with the
 * current thread's context class loader. Every listed asset must therefore be on that classpath,
 * or the copy stops with an exception. All assets land in an assets folder under the target
 * directory.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.core.log.logger
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Locale

fun openBrowser(url: String) {
    // Lowercasing with Locale.ROOT keeps the substring checks below independent of the default
    // locale.
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    try {
        when {
            os.contains("win") -> {
                val processBuilder = ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url)
                processBuilder.start()
            }

            os.contains("mac") -> {
                val processBuilder = ProcessBuilder("open", url)
                processBuilder.start()
            }

            // "nux" matches Linux names and "nix" matches Unix names; Windows and macOS have
            // already been tested above.
            os.contains("nux") || os.contains("nix") -> {
                val processBuilder = ProcessBuilder("xdg-open", url)
                processBuilder.start()
            }

            else -> logger.log("Could not launch browser. Unsupported OS: $os")
        }
    } catch (e: IOException) {
        // Only a failure to start the process is caught and logged; the launched process is not
        // waited on.
        logger.log("Could not launch browser. Exception: $e")
    }
}

fun getClasspathResource(path: String): InputStream {
    // A missing resource comes back as null and is turned into an exception that names the path.
    return Thread.currentThread().contextClassLoader.getResourceAsStream(path)
        ?: throw IllegalArgumentException("File not found in Classpath: $path")
}

fun copyResource(resourcePath: String, targetDir: String = ".", fileName: String = "") {
    getClasspathResource(resourcePath).use { inputStream ->
        val destinationFile = Paths.get(targetDir, fileName)
        // Missing parent directories are created first, and the copy then overwrites any existing
        // file.
        destinationFile.parent.toFile().mkdirs()
        Files.copy(inputStream, destinationFile, StandardCopyOption.REPLACE_EXISTING)
    }
}

fun copyReportAssets(targetDir: String) {
    // These icons live under "icons/", all other assets under the report templates
    val iconFileNames = setOf(
        "asyncapi.svg",
        "graphql.svg",
        "hourglass.svg",
        "openapi.svg",
        "protobuf.svg"
    )
    val filesToCopy = listOf(
        "badge.svg",
        "blocked.svg",
        "check-badge.svg",
        "chevron-double-down.svg",
        "clipboard.svg",
        "clock.svg",
        "download.svg",
        "exclamation-triangle.svg",
        "favicon.svg",
        "mark-approved.svg",
        "mark-rejected.svg",
        "ralraro-logo.svg",
        "trend-up.svg",
        "x-circle.svg",
        "arazzo.svg",
        "index.js",
        "asyncapi.svg",
        "graphql.svg",
        "hourglass.svg",
        "openapi.svg",
        "protobuf.svg",
        "preflight.css",
        "styles.css"
    )
    for (fileName in filesToCopy) {
        // Example: "openapi.svg" is read from "icons/openapi.svg", while "styles.css" is read from
        // "templates/report/assets/styles.css"; both are written to targetDir/assets/.
        val assetType = if (iconFileNames.contains(fileName)) "icons" else "templates/report/assets"
        val sourcePath = "$assetType/$fileName"
        val destinationPath = "assets/$fileName"
        copyResource(sourcePath, targetDir, destinationPath)
    }
}

/**
 * Example: 125678 ms gives 2 minutes, then 5678 ms remains, which is 5 seconds and 678 ms, so the
 * result is "02:05.678ms".
 */
fun formatDuration(millis: Long): String {
    val minutes = (millis / (1000 * 60)).toInt()
    val seconds = ((millis % (1000 * 60)) / 1000).toInt()
    val ms = (millis % 1000).toInt()

    return "%02d:%02d.%03dms".format(minutes, seconds, ms)
}
