/*
 * Build Redis commands as text: the command, the key, the values (quoted) and then the extra arguments, e.g.
 * SET "user" "Jane" EX 60, INCRBY "visits" 5, RPUSH "queue" "a" "b".
 */
package io.ralraro.redis.internal.client.transport.connection.protocol.commands

/**
 * The self-type B lets withKey and withArguments return the concrete builder, so
 * SetCommandBuilder().withKey("user").withValue("Jane") compiles.
 */
abstract class RedisCommandBuilder<B : RedisCommandBuilder<B>>(private val command: String) {
    /**
     * An unset key is still emitted, as "".
     */
    private var key = ""
    private var arguments: Array<String> = emptyArray()

    @Suppress("UNCHECKED_CAST")
    fun withKey(key: String): B = apply { this.key = key } as B

    @Suppress("UNCHECKED_CAST")
    fun withArguments(arguments: Array<String>): B = apply { this.arguments = arguments } as B

    protected abstract fun values(): List<String>

    /**
     * With key "user", value "Jane" and arguments ["EX", "60"], this gives SET "user" "Jane" EX
     * 60. Arguments are not quoted, so one that contains spaces becomes several words when
     * RedisConnectionImpl splits the text.
     */
    fun build(): String = (listOf(command, quote(key)) + values() + arguments).joinToString(" ")

    protected fun quote(text: String) = "\"$text\""
}

class SetCommandBuilder : RedisCommandBuilder<SetCommandBuilder>("SET") {
    private var value = ""

    fun withValue(value: String) = apply { this.value = value }

    override fun values() = listOf(quote(value))
}

class IncrCommandBuilder : RedisCommandBuilder<IncrCommandBuilder>("INCRBY") {
    /**
     * Without withValue, build gives INCRBY "key" 1.
     */
    private var increment = 1L

    fun withValue(value: Long) = apply { increment = value }

    override fun values() = listOf(increment.toString())
}

class ListCommandBuilder : RedisCommandBuilder<ListCommandBuilder>("RPUSH") {
    private var values: Array<String> = emptyArray()

    fun withValues(values: Array<String>) = apply { this.values = values }

    override fun values() = values.map(::quote)
}
