/*
 * The GraphQL jobs on a small schema: the mock answers from an example and generates the rest, and serves a second spec
 * on the same port; contract tests pass against a conforming loopback server and catch a wrong type (run from behind
 * the licence check, which refuses the test command); validate accepts a good example and rejects a bad one; the
 * backward-compatibility rules find breaking changes (not the built-in scalars they leave unused) and pass additive
 * ones, and the command reaches its licence check for a changed spec in git; a response pattern takes an interface
 * field's type fragments.
 */
package io.ralraro.graphql

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import application.validate.ValidateCommandOptions
import com.sun.net.httpserver.HttpServer
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.graphql.internal.cli.ActionResult
import io.ralraro.graphql.internal.cli.commands.BackwardCompatibilityCheckEntry
import io.ralraro.graphql.internal.cli.commands.InsightsContractTestCommand
import io.ralraro.graphql.internal.cli.commands.InsightsMockCommand
import io.ralraro.graphql.internal.cli.commands.ValidateSpecCommandRunner
import io.ralraro.graphql.internal.pattern.GraphqlResponsePattern
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.graphql.internal.spec.GraphQLContractTestGenerator
import io.ralraro.graphql.testing.GraphQLContractTests
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Each test writes its specs and examples into a fresh temporary dir.
 */
class GraphQLJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Several tests build changed schemas by string replacement on this text. The fragments they
     * replace, such as " age: Int" and "ADMIN MEMBER", must stay literally in it.
     */
    private val sdl = """
        type Query { user(id: ID!): User  users: [User!]! }
        type Mutation { addUser(name: String!): User! }
        type User { id: ID! name: String! age: Int role: Role }
        enum Role { ADMIN MEMBER }
    """.trimIndent()

    /**
     * Writes the given text into dir and returns the file, named users.graphqls by default.
     */
    private fun spec(text: String = sdl, name: String = "users.graphqls") = dir.resolve(name).apply { writeText(text) }

    /**
     * Examples are written under users_examples. Only the returned user object varies; the request
     * always asks for user 1's id, name and role.
     */
    private fun example(name: String, data: String) = dir.resolve("users_examples").apply { mkdirs() }.resolve(name).apply {
        writeText("request:\n  query: 'query { user(id: \"1\") { id name role } }'\nresponse:\n  data:\n    user: $data\n")
    }

    /**
     * Binds port 0 to get an unused port, then releases it at once, so the port is only free at
     * that moment.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `the mock answers from a matching example and with generated values elsewhere`() {
        val specFile = spec()
        example("jane.yaml", "{ id: '1', name: Jane, role: ADMIN }")
        val port = freePort()
        val mock = InsightsMockCommand(InsightsReportOptions(), NoOpShutdownRegistrar)
        val books = spec("type Query { book: Book } type Book { title: String! }", "books.graphqls")
        // Two specs are served by the same mock on a single port.
        CommandLine(mock).parseArgs(specFile.path, books.path, "--host", "localhost", "--port", "$port")
        // call runs on its own thread, and readiness is awaited before any request is sent, so the
        // posts do not race the startup.
        thread { mock.call() }
        runBlocking { mock.checkReadiness() }
        try {
            fun post(body: String) = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("http://localhost:$port/graphql")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).body()
            // The variables give id "1", which matches the jane example. The answer holds only the
            // selected field, name.
            assertEquals("""{"data":{"user":{"name":"Jane"}}}""", post("""{"query":"query(${'$'}id: ID!) { user(id: ${'$'}id) { name } }","variables":{"id":"1"}}"""))
            // No example covers users, so the values are generated: the regex expects a
            // lowercase-letter id and a numeric age, in the order selected.
            assertTrue(Regex(""""users":\[\{"id":"[a-z]+","age":\d+}""").containsMatchIn(post("""{"query":"{ users { id age } }"}""")))
            // book comes from the second spec, served on the same /graphql endpoint.
            assertTrue(post("""{"query":"{ book { title } }"}""").startsWith("""{"data":{"book":{"title":"""))
            // A field that neither schema defines is answered with errors.
            assertTrue(post("""{"query":"{ nobody }"}""").contains("errors"))
        } finally {
            mock.close()
        }
    }

    @Test
    fun `contract tests pass against a conforming server and catch a wrong type, and the licence refuses the command`() {
        val specFile = spec()
        // The handler reads answer on every request, so setting it later switches the server to a
        // non-conforming body. requests counts the hits.
        val answer = AtomicReference("""{"data":{"users":[{"__typename":"User","id":"7","name":"Ann","age":30,"role":"MEMBER"}]}}""")
        val requests = AtomicReference(0)
        // Binding port 0 lets the system choose a port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/graphql") { exchange ->
                requests.updateAndGet { it + 1 }
                val bytes = answer.get().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val baseUrl = "http://localhost:${server.address.port}"
            val tests = GraphQLContractTestGenerator.generateContractTests(FeatureLoader.load(specFile.path).toFeature()).toList()
            // Tests are generated in schema order: the two Query fields, then the Mutation.
            assertEquals(listOf("Query.user", "Query.users", "Mutation.addUser"), tests.map { it.testDescription() })
            // tests[1] is Query.users, the test whose response the server's answer fits.
            assertTrue(tests[1].runTest(baseUrl, 5000).first.isSuccess())
            answer.set("""{"data":{"users":[{"__typename":"User","id":"7","name":"Ann","age":"thirty","role":"MEMBER"}]}}""")
            val report = tests[1].runTest(baseUrl, 5000).first.reportString()
            // With age as the string "thirty", the report must name the path of the field and the
            // expected Int.
            assertTrue(report.contains("RESPONSE.BODY.data.users[0].age") && report.contains("expected Int"), report)

            // The report output directory is placed inside the temporary dir.
            val config = dir.resolve("ralraro.yaml").apply { writeText("ralraro:\n  governance:\n    report:\n      outputDirectory: ${dir.resolve("reports").path}\n") }
            val options = InsightsReportOptionsWithConfig().apply { configPath = config.path }
            // The counter is reset so that it counts only the command's requests. Exit code 1 with
            // zero requests shows that the command was refused before any test reached the server.
            requests.set(0)
            val exitCode = CommandLine(InsightsContractTestCommand(options)).execute(specFile.path, "--host", "localhost", "--port", "${server.address.port}")
            assertEquals(1, exitCode)
            assertEquals(0, requests.get())
        } finally {
            // Clears the thread-local settings left by the runTest calls, so they do not carry
            // into other tests on this thread.
            GraphQLContractTests.settingsThreadLocal.remove()
            server.stop(0)
        }
    }

    @Test
    fun `validate accepts a good example and rejects an invalid one or an invalid spec`() {
        val options = ValidateCommandOptions().apply { specFiles = listOf(spec()) }
        example("jane.yaml", "{ id: '1', name: Jane, role: ADMIN }")
        // The spec and the valid jane example pass strict validation.
        assertEquals(ExitCode.SUCCESS, ValidateSpecCommandRunner().validateSpecification(options, FailureLevel.STRICT))

        // OWNER is not a Role value. This bad example alone fails the run, even though jane.yaml
        // still exists.
        example("bad.yaml", "{ id: '1', name: Jane, role: OWNER }")
        assertEquals(ExitCode.FAILURE, ValidateSpecCommandRunner().validateSpecification(options, FailureLevel.STRICT))

        // The spec refers to an undefined type, so the spec itself is invalid.
        val broken = ValidateCommandOptions().apply { specFiles = listOf(spec("type Query { user: Missing }", "broken.graphql")) }
        assertEquals(ExitCode.FAILURE, ValidateSpecCommandRunner().validateSpecification(broken, FailureLevel.STRICT))
    }

    @Test
    fun `breaking changes are found and additive ones pass`() {
        val old = FeatureLoader.load(spec().path).toFeature()
        // Each edit breaks compatibility: a required argument tenant is added, name becomes
        // nullable, age is removed, and MEMBER is dropped from Role.
        val breaking = sdl.replace("user(id: ID!)", "user(id: ID!, tenant: String!)").replace("name: String!", "name: String")
            .replace(" age: Int", "").replace("ADMIN MEMBER", "ADMIN")
        val results = ActionResult.compare(old, FeatureLoader.load(spec(breaking, "new.graphqls").path).toFeature())
        assertFalse(results.success())
        listOf("Query.user.tenant", "User.name", "User.age", "Role.MEMBER").forEach { assertTrue(results.distinctReport().contains(it), it) }
        // Removing age must not be reported as a change to the built-in scalar Int.
        assertFalse(results.distinctReport().contains("type Int"), results.distinctReport())

        // Additive edits: age becomes non-null, a new field email, and an optional argument
        // verbose.
        val additive = sdl.replace("age: Int", "age: Int! email: String").replace("user(id: ID!)", "user(id: ID!, verbose: Boolean)")
        assertTrue(ActionResult.compare(old, FeatureLoader.load(spec(additive, "more.graphqls").path).toFeature()).success())
    }

    @Test
    fun `a response pattern accepts an interface field selected through a type fragment`() {
        val schema = FeatureLoader.schemaOf(listOf("interface Node { id: ID! } type Member implements Node { id: ID! name: String } type Query { node: Node }"))
        val document = Parser.parse("{ node { id ... on Member { name } } }")
        // Takes the node field, the first selection of the first operation.
        val field = (document.definitions.first() as OperationDefinition).selectionSet.selections.first() as Field
        val pattern = GraphqlResponsePattern("Query", "node").patternFor(field, document, schema)
        // Both the interface field id and the fragment field name are accepted in one object.
        assertTrue(pattern.matches(parsedJSON("""{"id":"1","name":"Ann"}"""), Resolver()).isSuccess())
    }

    @Test
    fun `the backward compatibility command checks a spec changed in git, behind the licence`() {
        // Runs git in dir with an inline user identity so commits work without global config. The
        // exit code is returned but never checked.
        fun git(vararg args: String) = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(dir).start().waitFor()
        git("init", "-q")
        val specFile = spec()
        git("add", ".")
        git("commit", "-q", "-m", "first")
        // The removal of age is left uncommitted, so git shows the spec as changed.
        specFile.writeText(sdl.replace(" age: Int", ""))
        val options = BackwardCompatibilityCheckOptions().apply { targetPath = dir.path }
        // The licence exception shows that the check got as far as the licence gate.
        assertThrows<LicenseRateLimitExceededException> { BackwardCompatibilityCheckEntry().runCheck(options) }
    }
}
