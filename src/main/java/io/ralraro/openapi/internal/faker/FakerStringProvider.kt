/*
 * Supplies generated strings for scalar patterns, choosing them by the field path being filled.
 * Unless the enable flag is false, construction starts a background coroutine. It walks the faker
 * instance by reflection, collects every String-returning member under its dotted provider path,
 * adds a current-date entry, and registers all of them in a contextual store built with the
 * configured aliases. getFor and aliasSequence wait for that store and look up candidates by the
 * path's first keyword and the rest of the path. getFor then tries each candidate, with a lorem
 * word last, against the pattern.
 */
package io.ralraro.openapi.internal.faker

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.StringValue
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.datafaker.Faker
import net.datafaker.providers.base.AbstractProvider

class FakerStringProvider(
    private val valueFactory: () -> Any
) : StringProvider {
    companion object {
        private fun newFaker(): Any = Faker()

        private fun registerAll(
            pathEntries: List<PathEntry>,
            dateEntries: List<PathEntry>,
            builder: ContextualStoreBuilder
        ) {
            (pathEntries + dateEntries).forEach { entry ->
                builder.register(entry.name, entry.path, entry.value)
            }
        }

        private fun invokeStringCallable(callable: KCallable<*>, instance: Any): String =
            callable.call(instance) as String

        private fun formatNow(formatter: DateTimeFormatter): String =
            Instant.now().atZone(ZoneId.systemDefault()).format(formatter)

        /**
         * Creates a fresh Faker on each call instead of reusing the factory's instance.
         */
        private fun randomLoremWord(): String = Faker().lorem().word()
    }

    private val loremWordEntry: LazyValue = LazyValueImpl("lorem.word", ::randomLoremWord)
    private val aliasLoader: AliasLoader = AliasLoader.load(
        Flags.getStringValue(FakerEnvironment.aliasesEnvName)?.let(::File)
    )
    private val aliasResolver = AliasResolver(aliasLoader.aliases())
    private val fakerEnabled = Flags.getBooleanValue(FakerEnvironment.enableEnvName, true)
    /**
     * The store build starts at construction on Dispatchers.Default, so it overlaps other startup
     * work. When faker is disabled this is null, and findEntries then returns null.
     */
    private val fakerDeferred: Deferred<ContextualStore<LazyValue>>? = if (fakerEnabled) {
        CoroutineScope(Dispatchers.Default).async { buildStore() }
    } else {
        null
    }

    constructor() : this(valueFactory = ::newFaker)

    private fun buildStore(): ContextualStore<LazyValue> {
        logger.debug("Building FakerService...")

        val dateEntries = dateEntries()
        // The walk starts with an empty base path, so top-level provider member names become the
        // first path segments.
        val entries = collectEntries(valueFactory(), emptyList())
        logger.debug("Building contextualStore with ${entries.size} entries")

        return ContextualStoreBuilder.build(aliasResolver) {
            registerAll(entries, dateEntries, this)
        }
    }

    // Walks single-parameter members returning either a String or a nested provider
    private fun collectEntries(instance: Any, basePath: List<String>): List<PathEntry> =
        instance::class.members
            .filter { callable ->
                callable.parameters.size == 1 && callable.name != "toString" &&
                    callable.returnType.classifier.let { classifier ->
                        classifier is KClass<*> && (classifier == String::class || classifier.isSubclassOf(
                            AbstractProvider::class
                        ))
                    }
            }
            .flatMap { callable -> collectCallable(instance, callable, basePath) }

    /**
     * A String member becomes one entry with the walked path and its own name, keyed for example
     * as "name.firstName" for base path [name] and member firstName. Any other member is invoked
     * to get the nested provider, and the walk recurses with the member name appended.
     */
    private fun collectCallable(
        instance: Any,
        callable: KCallable<*>,
        basePath: List<String>
    ): List<PathEntry> =
        if (callable.returnType.classifier == String::class) {
            val currentPath = basePath + callable.name
            val joinedPath = currentPath.joinToString(".")
            listOf(
                PathEntry(
                    path = basePath,
                    name = callable.name,
                    value = LazyValueImpl(joinedPath) { invokeStringCallable(callable, instance) }
                )
            )
        } else {
            // Provider accessors that throw are logged at debug level and skipped, so one failing
            // member does not abort the whole walk.
            try {
                val provider = callable.call(instance)
                if (provider == null) emptyList() else collectEntries(provider, basePath + callable.name)
            } catch (e: Exception) {
                logger.debug("Cannot access ${(basePath + callable.name).joinToString(".")}: ${e.message}")
                emptyList()
            }
        }

    private fun dateEntries(): List<PathEntry> {
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy")
        return listOf(
            PathEntry(
                path = emptyList(),
                name = "date",
                value = LazyValueImpl("date") {
                    // Formatting happens inside the lambda, so the time is read when the value is
                    // produced, in the system default zone, not when the entry is built.
                    formatNow(formatter)
                }
            )
        )
    }

    /**
     * Returns null when disabled or when the path is empty, so the caller has to supply its own
     * value. Otherwise candidates are tried in order, null results are skipped, and the first
     * string the pattern accepts wins. If the pattern rejects even the lorem word, the result is
     * still null.
     */
    override fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? =
        if (!fakerEnabled || path.isEmpty()) {
            null
        } else {
            val matchingEntries = findEntries(path).orEmpty() + loremWordEntry
            matchingEntries
                .asSequence()
                .mapNotNull { it.get() }
                .firstOrNull { pattern.matches(StringValue(it), resolver).isSuccess() }
        }

    fun findEntries(path: List<String>): List<LazyValue>? {
        val faker = fakerDeferred ?: return null
        val firstKeyword = path.firstOrNull() ?: return null
        // Blocks the calling thread until the background build finishes, so an early call may wait
        // for the whole reflection walk.
        return runBlocking { faker.await() }.lookup(firstKeyword, path.drop(1))
    }

    /**
     * The sequence builder defers the lookup until iteration begins, and values that come back
     * null are skipped.
     */
    fun aliasSequence(path: List<String>): Sequence<String> = sequence {
        findEntries(path).orEmpty()
            .forEach { entry -> entry.get()?.let { yield(it) } }
    }
}
