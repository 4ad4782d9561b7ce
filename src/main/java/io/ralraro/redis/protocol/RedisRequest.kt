/*
 * Builds a command request from one of several typed responses and runs it through
 * CommandDispatcher to produce a Slice. Each constructor copies the response type into command,
 * fills key or args depending on the response shape, and keeps the originating operation. execute
 * picks a handler in a fixed order: the legacy flag wins over streaming, then a per-command
 * handler looked up by command, else the default handler.
 */
package io.ralraro.redis.protocol

import com.github.fppt.jedismock.datastructures.Slice
import io.ralraro.redis.client.stub.commands.dispatch.CommandDispatcher

class RedisRequest {
    lateinit var command: String
    lateinit var key: String

    /**
     * Only the string-array constructor sets args, and it leaves key unset; reading whichever
     * lateinit field was not set throws UninitializedPropertyAccessException.
     */
    lateinit var args: Array<String>

    lateinit var operation: RedisOperation

    private var isLegacy: Boolean = false

    /**
     * Only the value-response constructor can set this, and it defaults to false there.
     */
    private var isStreaming: Boolean = false

    /**
     * Leaves every lateinit field unset, so command must be assigned before execute reaches the
     * handler lookup.
     */
    constructor()

    private fun toStringArray(
        items: Array<RalraroStringResponse>
    ): Array<String> = items.map { extractValue(it) }.toTypedArray()

    // Legacy and streaming requests bypass the per-command handlers; unknown commands fall back to the default.
    fun execute(): Slice = when {
        isLegacy -> CommandDispatcher.legacyHandler()(this)
        isStreaming -> CommandDispatcher.streamingHandler()(this)
        else -> CommandDispatcher.handlers()[command]?.let { it(this) }
            ?: CommandDispatcher.defaultHandler()(this)
    }

    companion object {
        const val TYPE_LONG: String = "long"

        const val TYPE_STRING: String = "string"

        const val TYPE_ARRAY: String = "array"

        const val TYPE_ERROR: String = "error"

        const val TYPE_NULL: String = "null"

        const val TYPE_OK = "ok"

        private fun extractValue(
            response: RalraroStringResponse
        ): String = response.value
    }

    constructor(
        response: RalraroStringResponse,
        isLegacy: Boolean,
        operation: RedisOperation
    ) {
        this.command = response.type
        this.key = response.value

        this.isLegacy = isLegacy

        this.operation = operation
    }

    constructor(
        response: RalraroErrorResponse,
        isLegacy: Boolean,
        operation: RedisOperation
    ) {
        this.command = response.type
        this.key = response.value

        this.isLegacy = isLegacy

        this.operation = operation
    }

    constructor(
        response: RalraroAtomResponse,
        isLegacy: Boolean,
        operation: RedisOperation
    ) {
        this.command = response.type
        this.key = ""

        this.isLegacy = isLegacy

        this.operation = operation
    }

    constructor(
        response: RalraroStringArrayResponse,
        isLegacy: Boolean,
        operation: RedisOperation
    ) {
        this.command = response.type
        // Each item's value becomes one argument, in order; the item types are dropped.
        this.args = toStringArray(response.items)

        this.isLegacy = isLegacy

        this.operation = operation
    }

    constructor(
        response: RalraroValueResponse,
        isLegacy: Boolean,
        operation: RedisOperation,
        isStreaming: Boolean = false
    ) {
        this.command = response.type
        // value is typed Any, so the key is its decoded form's text; for example, Gson reads a
        // JSON 5 as a Double, giving "5.0".
        this.key = response.value.toString()

        this.isLegacy = isLegacy

        this.operation = operation

        this.isStreaming = isStreaming
    }
}
