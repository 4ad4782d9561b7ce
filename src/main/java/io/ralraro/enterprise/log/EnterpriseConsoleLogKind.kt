/*
 * Kinds of console output of the enterprise modules: the progress of fixtures and the traffic of
 * the async mock. An agent run leaves both out.
 */
package io.ralraro.enterprise.log

import io.ralraro.core.log.ConsoleLogKind

enum class EnterpriseConsoleLogKind : ConsoleLogKind {
    FixtureDetail,
    AsyncTraffic,
}
