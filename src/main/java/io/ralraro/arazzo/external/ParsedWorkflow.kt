/* Summaries handed out by the public helpers: a workflow with its steps, and one API's servers. */
package io.ralraro.arazzo.external

import java.io.File

data class ParsedWorkflow(val id: String, val steps: List<ParsedStep>)

data class ServersData(val specFile: File, val apiName: String, val servers: List<Pair<String, String?>>)
