/*
 * Holds the HTML report's title, logo, heading and output directory.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.core.utilities.Flags

data class HtmlReportConfiguration(
    val title: String,
    val logo: String,
    val logoAltText: String,
    val heading: String,
    val outDir: String
) {
    companion object {
        /**
         * Each setting reads its flag and falls back to a fixed default when the flag gives null;
         * for example, with no ARAZZO_REPORT_DIR the report goes to
         * ./build/reports/ralraro/arazzo/html.
         */
        fun fromFlags(): HtmlReportConfiguration {
            val title = Flags.getStringValue("ARAZZO_REPORT_TITLE") ?: "Ralraro Report"
            // The default logo path is relative and points at the assets folder, where
            // copyReportAssets writes ralraro-logo.svg.
            val logo = Flags.getStringValue("ARAZZO_REPORT_LOGO") ?: "assets/ralraro-logo.svg"
            val logoAltText = Flags.getStringValue("ARAZZO_REPORT_LOGO_ALT_TEXT") ?: "Ralraro Logo"
            val heading = Flags.getStringValue("ARAZZO_REPORT_HEADING") ?: "Workflow Test Results"
            val outDir = Flags.getStringValue("ARAZZO_REPORT_DIR") ?: "./build/reports/ralraro/arazzo/html"
            return HtmlReportConfiguration(title = title, logo = logo, logoAltText = logoAltText, heading = heading, outDir = outDir)
        }
    }
}
