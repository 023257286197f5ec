/*
 * Top-level helpers that each stand alone: they build a proxy configuration, check downloads and
 * update metadata, read manifest meta-data, and run coroutine plumbing. The validators report bad
 * input only by throwing, IllegalArgumentException from require and URL checks or
 * IllegalStateException from error, and return nothing on success. The coroutine helpers share one
 * discipline: every updateThreadContext call is paired with restoreThreadContext in a finally
 * block, and contexts are combined either with plain + or through mergeContexts. withContext and
 * collect read shared coroutine and channel state through atomic decision fields and marker
 * symbols rather than locks.
 */
@file:JvmName("VpnUtils")

package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONArray
import org.json.JSONObject

@JvmField
val noDecision: Symbol =
    Symbol(
        1,
        "NO_DECISION",
    )

@JvmField
val emptyState: EmptyState =
    EmptyState()

@JvmField
val removedTask: Symbol =
    Symbol(
        1,
        "REMOVED_TASK",
    )

@JvmField
val closedEmpty: Symbol =
    Symbol(
        1,
        "CLOSED_EMPTY",
    )

@JvmField
val conditionFalse: Symbol =
    Symbol(
        1,
        "CONDITION_FALSE",
    )

@JvmField
val indexedLambdaTwo: IndexedLambda = IndexedLambda(2)

@JvmField
val indexedLambdaZero: IndexedLambda = IndexedLambda(0)

@JvmField
val indexedLambdaOne: IndexedLambda = IndexedLambda(1)

@JvmField
val listViewClass: ClassNameRef = ClassNameRef("android.widget.ListView")

@JvmField
val radioGroupClass: ClassNameRef = ClassNameRef("android.widget.RadioGroup")

@JvmField
val menuItemClass: ClassNameRef = ClassNameRef("android.view.MenuItem")

@JvmField
val indexedActionSeven: IndexedAction = IndexedAction(7)

/**
 * Builds a full proxy configuration as a JSON string around the caller's outbound. config is
 * copied by reparsing its text, so the caller's object is not changed. The copy is tagged "vpn",
 * which the route's final rule and the remote DNS server's detour both point to. It must be of
 * type vless with server_port in 1..65535, or require throws IllegalArgumentException. A missing
 * type or server_port key throws JSONException instead.
 */
fun buildSingBoxConfig(
    config: JSONObject,
    listenPort: Int,
    controllerPort: Int,
    secret: String,
): String {
    val outbound = JSONObject(config.toString()).put("tag", "vpn")
    require(outbound.getString("type") == "vless")
    require(outbound.getInt("server_port") in 1..65535)
    // bootstrap is the DNS server defined below without a detour, unlike remote, which is sent
    // through vpn.
    outbound.put("domain_resolver", "bootstrap")
    // Besides the tun inbound, a mixed inbound listens on loopback only at listenPort, and the
    // controller API sits on loopback at controllerPort behind secret. Port 53 traffic is hijacked
    // for DNS, and all other traffic ends at the vpn outbound.
    return JSONObject()
        .put("log", JSONObject().put("level", "error"))
        .put(
            "dns",
            JSONObject()
                .put(
                    "servers",
                    JSONArray()
                        .put(JSONObject().put("type", "udp").put("tag", "remote").put("server", "1.1.1.1").put("detour", "vpn"))
                        .put(JSONObject().put("type", "udp").put("tag", "bootstrap").put("server", "1.1.1.1")),
                )
                .put("final", "remote")
                .put("strategy", "ipv4_only"),
        )
        .put(
            "inbounds",
            JSONArray()
                .put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun")
                        .put("interface_name", "vpn0")
                        .put(
                            "address",
                            JSONArray()
                                .put("172.19.0.1/30")
                                .put("fdfe:dcba:9876::1/126"),
                        )
                        .put("mtu", 1500)
                        .put("auto_route", true)
                        .put("strict_route", true)
                        .put("stack", "gvisor"),
                )
                .put(
                    JSONObject()
                        .put("type", "mixed")
                        .put("tag", "verify")
                        .put("listen", "127.0.0.1")
                        .put("listen_port", listenPort),
                ),
        )
        .put(
            "outbounds",
            JSONArray()
                .put(outbound)
                .put(JSONObject().put("type", "direct").put("tag", "direct")),
        )
        .put(
            "route",
            JSONObject()
                .put("auto_detect_interface", true)
                .put("default_domain_resolver", "bootstrap")
                .put("rules", JSONArray().put(JSONObject().put("port", 53).put("action", "hijack-dns")))
                .put("final", "vpn"),
        )
        .put(
            "experimental",
            JSONObject().put(
                "clash_api",
                JSONObject().put("external_controller", "127.0.0.1:$controllerPort").put("secret", secret),
            ),
        )
        .toString()
}

/**
 * Zero or negative values throw IllegalArgumentException; for example, 0 gives the message ending
 * "but got 0".
 */
fun requirePositiveParallelism(parallelism: Int) {
    require(parallelism >= 1) {
        "Expected positive parallelism level, but got $parallelism"
    }
}

/**
 * Streams input into output while hashing it with SHA-256, and reports the running byte count to
 * listener after each chunk. It throws IllegalStateException when a deadline passes, as soon as
 * more than expectedSize bytes arrive, or at the end when the size or digest differs. Bytes
 * already written stay in output on failure, and neither stream is closed here.
 */
fun copyVerifiedDownload(
    input: InputStream,
    output: FileOutputStream,
    expectedSize: Long,
    expectedSha256: String,
    listener: ProgressListener,
) {
    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    val buffer = ByteArray(64 * 1024)
    // 30 × 60,000,000,000 ns is 30 minutes. The deadline is checked only between reads, so a read
    // that blocks is not cut short.
    val deadline = System.nanoTime() + 30 * 60_000_000_000L
    while (true) {
        if (System.nanoTime() >= deadline) {
            error("下载超时，请重试")
        }
        val read = input.read(buffer)
        if (read < 0) {
            break
        }
        total += read
        // Checked before writing, so an oversized chunk is never written or hashed. For example,
        // with expectedSize 100 and reads of 64 and 64, it stops at a total of 128.
        if (total > expectedSize) {
            error("安装包大小不匹配")
        }
        output.write(buffer, 0, read)
        digest.update(buffer, 0, read)
        listener(total)
    }
    // Each byte becomes two lowercase hex digits. A 64-character uppercase expectedSha256
    // therefore never matches.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (total != expectedSize || actual != expectedSha256) {
        error("安装包校验失败，请重新下载")
    }
}

/**
 * Drains owner's channel into collector, emitting elements in order until hasNext returns false. A
 * closed marker rethrows the channel's close cause, or a ChannelClosedException when there is
 * none. When cancelConsumed is true, the channel is cancelled on every exit. Normal completion
 * cancels with null. A CancellationException failure is passed as is, and any other failure is
 * wrapped in one with the failure as its cause. The original failure is still rethrown.
 */
suspend fun collect(
    collector: ValueEmitter,
    owner: ChannelHandle,
    cancelConsumed: Boolean,
) {
    var caught: Throwable? = null
    try {
        val iterator = ReceiveIterator(owner.channel)
        while (iterator.hasNext()) {
            // Take the element fetched by hasNext().
            val element = iterator.receiveResult
            if (element === ChannelSymbols.noReceiveResult) {
                throw IllegalStateException("`hasNext()` has not been invoked")
            }
            // Clearing the slot makes each fetched element usable once. Reading again without
            // another hasNext trips the check above.
            iterator.receiveResult = ChannelSymbols.noReceiveResult
            if (element === ChannelSymbols.channelClosed) {
                throw iterator.channel.closeCause() ?: ChannelClosedException("Channel was closed")
            }
            collector.emit(element)
        }
    } catch (e: Throwable) {
        // Recorded so the finally block can tell a normal end from a failure.
        caught = e
        throw e
    } finally {
        if (cancelConsumed) {
            val failure = caught
            if (failure == null) {
                owner.cancel(null)
            } else {
                val error = failure as? CancellationException ?: CancellationException(
                    "Channel was consumed, consumer had failed",
                ).also { e -> e.initCause(failure) }
                owner.cancel(error)
            }
        }
    }
}

/**
 * Uses the identity hash rather than any overridden hashCode, so equal but distinct objects print
 * different addresses.
 */
val Any.hexAddress: String
    get() =
        Integer.toHexString(System.identityHashCode(this@hexAddress))

/**
 * null passes through as a null Segment, while the closed marker throws IllegalStateException.
 */
inline fun Any?.segmentOrClosed(): Segment? =
    if (this !== SegmentMarker.closed) {
        this as Segment?
    } else {
        error("Does not contain segment")
    }

/**
 * Hands cause to each registered handler, then always reports it to the current thread's uncaught
 * exception handler with the context attached as a suppressed ContextException. A throwing handler
 * does not stop the loop. Its exception is reported to the thread handler at once, wrapped unless
 * it is cause itself, so the thread handler can see cause more than once.
 */
fun handleUncaughtException(
    context: CoroutineContext,
    cause: Throwable,
) {
    for (handler in exceptionHandlers) {
        // The cast sits inside the try, so an entry that is not a PlatformExceptionHandler is
        // reported like a failing handler.
        try {
            (handler as PlatformExceptionHandler).handleException(cause)
        } catch (handlerCause: Throwable) {
            val error = if (cause === handlerCause) {
                cause
            } else {
                RuntimeException("Exception while trying to handle coroutine exception", handlerCause).apply {
                    addSuppressed(cause)
                }
            }
            Thread.currentThread().let { current ->
                current.uncaughtExceptionHandler.uncaughtException(
                    current,
                    error,
                )
            }
        }
    }
    try {
        cause.addSuppressed(ContextException(context))
    } catch (ignored: Throwable) {
        // Attaching the context is best effort only.
    }
    Thread.currentThread().let { current ->
        current.uncaughtExceptionHandler.uncaughtException(current, cause)
    }
}

fun Any?.isSegmentClosed(): Boolean = this === SegmentMarker.closed

/**
 * Starts block as a StandaloneCoroutine whose context is this scope's context merged with context.
 * The coroutine is returned to the caller.
 */
fun CoroutineScope.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): StandaloneCoroutine {
    val mergedContext = mergeContexts(coroutineContext, context, true)
    // Dispatchers.Default is added only when neither context supplies a ContinuationInterceptor.
    // The identity check skips the lookup when the merged context is Dispatchers.Default itself.
    val mergedContextWithDispatcher = if (mergedContext !== Dispatchers.Default && mergedContext[ContinuationInterceptor] == null) {
        mergedContext + Dispatchers.Default
    } else {
        mergedContext
    }
    val coroutine = StandaloneCoroutine(mergedContextWithDispatcher, true)
    coroutine.start(1, coroutine, block)
    return coroutine
}

/**
 * Reads this app's manifest meta-data into AppMetadata, turning a missing own package into a
 * RuntimeException. Each URL tries its primary key first and then its fallback key. Both URLs are
 * null when the application has no meta-data bundle.
 */
fun appMetadata(context: Context): AppMetadata {
    val info =
        try {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
    val configURL =
        info.metaData
            ?.let {
                it.getString(MetadataKeys.CONFIG_URL.value, null) ?: it.getString(MetadataKeys.CONFIG_URL_FALLBACK.value)
            }
    // Looked up, but the values are not used.
    info.metaData?.getString(MetadataKeys.IGNORED_FIRST.value, null)
    info.metaData?.getString(MetadataKeys.IGNORED_SECOND.value, null)
    return AppMetadata(
        configURL = configURL,
        licenseURL =
            info.metaData
                ?.getString(MetadataKeys.LICENSE_URL.value, null)
                ?: info.metaData?.getString(MetadataKeys.LICENSE_URL_FALLBACK.value),
        nativeLibraryDir = info.nativeLibraryDir,
    )
}

/**
 * Returns normally only when every check passes. Otherwise it throws IllegalArgumentException,
 * with one message for a bad URL and another for a bad hash, size or version.
 */
fun validateUpdateInfo(
    metadataURL: String,
    expectedSha256: String,
    expectedSize: Long,
    expectedVersionName: String,
) {
    val url = URI(metadataURL)
    // The URL must use https on one fixed host, with no explicit port, user info, query or
    // fragment. Its raw path must be a single .apk file name directly under a fixed directory. An
    // added ":443", a nested folder or a percent-encoded name fails, because the name allows no
    // '/' or '%'.
    if (url.scheme != "https" ||
        url.host != "updates.example" ||
        url.port != -1 ||
        url.userInfo != null ||
        url.query != null ||
        url.fragment != null ||
        !"""^/deliverables/published/[A-Za-z0-9._-]+\.apk$""".toRegex().matches(url.rawPath.orEmpty())
    ) {
        throw IllegalArgumentException("更新地址不正确")
    }
    // The hash must be exactly 64 lowercase hex characters, and the size between 1 byte and 1 GiB
    // inclusive. The version may have at most 48 characters: two to four dot-separated numbers
    // with an optional dash suffix. For example, 2.10.3-rc.1 passes, while 2 and 1.2.3.4.5 fail.
    if (!"""[a-f0-9]{64}""".toRegex().matches(expectedSha256) ||
        expectedSize !in 1..1024L * 1024L * 1024L ||
        expectedVersionName.length > 48 ||
        !"""^[0-9]+(?:\.[0-9]+){1,3}(?:-[A-Za-z0-9.-]+)?$""".toRegex().matches(expectedVersionName)
    ) {
        throw IllegalArgumentException("更新信息不完整")
    }
}

// Appends item, turning a single value into a list when needed.
fun Any?.addLast(item: Any?): Any? =
    when (this) {
        // A null receiver yields the item itself. An item that is already an ArrayList is then
        // treated as the list on the next call and appended to in place.
        null -> item
        is ArrayList<*> -> {
            @Suppress("UNCHECKED_CAST")
            (this as ArrayList<Any?>).add(item)
            this
        }
        else ->
            ArrayList<Any?>(4).apply {
                // Order is kept: the earlier single value comes first, then item.
                add(this@addLast)
                add(item)
            }
    }

/**
 * Calls GeneratedPluginRegistrant.registerWith(this) by reflection. Any failure to find or invoke
 * it is logged under the same tag and is not rethrown.
 */
fun FlutterEngine.register() {
    try {
        GeneratedPluginRegistrant::class.java.getDeclaredMethod(
            "registerWith",
            FlutterEngine::class.java,
        ).invoke(null, this)
    } catch (e: Exception) {
        Log.e(
            "GeneratedPluginsRegister",
            "Tried to automatically register plugins with FlutterEngine ($this) but could not " +
                "find or invoke the GeneratedPluginRegistrant.",
        )
        Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
    }
}

/**
 * A DispatchedContinuation uses its own toString. Any other continuation gets its toString plus
 * the identity hash, or its class name if toString throws.
 */
fun Continuation<*>.describeContinuation(): String =
    if (this is DispatchedContinuation<*>) {
        toString()
    } else {
        runCatching { "${this}@$hexAddress" }.getOrElse { "${javaClass.name}@$hexAddress" }
    }

/**
 * Runs block in the caller's context combined with context and returns block's result or rethrows
 * its failure. An inactive job in the combined context throws its cancellation cause before block
 * starts. The path taken depends on how much of the context changed.
 */
suspend fun <T> withContext(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> T,
): T {
    return suspendCoroutineUninterceptedOrReturn { uCont ->
        val oldContext = uCont.context
        val newContext =
            if (!context.fold(false, HasCopyableElements.instance)) {
                oldContext + context
            } else {
                mergeContexts(oldContext, context, false)
            }
        // fail fast if the job is no longer active
        val job = newContext[JobKey.INSTANCE]
        if (job != null && !job.isActive()) {
            throw job.cancellationCause()
        }
        // FAST PATH #1 -- new context is the same as the old one
        if (newContext === oldContext) {
            val coroutine = ScopeCoroutine(uCont, newContext)
            return@suspendCoroutineUninterceptedOrReturn coroutine.startUndispatchedOrReturn(
                coroutine,
                block,
            )
        }
        // FAST PATH #2 -- the new dispatcher is the same as the old one (something else changed)
        if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
            val coroutine = UndispatchedCoroutine(uCont, newContext)
            // There are changes in the context, so this thread needs to be updated
            val threadContext = coroutine.ownContext
            val oldValue = updateThreadContext(threadContext, null)
            try {
                return@suspendCoroutineUninterceptedOrReturn coroutine.startUndispatchedOrReturn(
                    coroutine,
                    block,
                )
            } finally {
                // Restoring in finally puts the thread's values back whether block returns, throws
                // or suspends.
                restoreThreadContext(threadContext, oldValue)
            }
        }
        // SLOW PATH -- use new dispatcher
        val coroutine = DispatchedCoroutine(uCont, newContext)
        block.startCoroutineCancellable(coroutine, coroutine)
        // Decision states: 0 undecided, 1 suspended, 2 result available
        do {
            // The compare-and-set from 0 to 1 races with the coroutine finishing. If it wins, the
            // caller suspends and uCont is resumed later. If it loses, the decision is already 2,
            // so the loop runs again and returns or throws the final state directly.
            val decision = DispatchedCoroutine.decisionUpdater.get(coroutine)
            if (decision != 0) {
                if (decision != 2) {
                    error("Already suspended")
                }
                var state = coroutine.currentState()
                // A StateBox wraps the final value and is unwrapped before the check for
                // exceptional completion.
                val boxed = (state as? StateBox)?.boxed
                if (boxed != null) {
                    state = boxed
                }
                if (state is CompletedExceptionally) {
                    throw state.cause
                }
                return@suspendCoroutineUninterceptedOrReturn state
            }
        } while (!DispatchedCoroutine.decisionUpdater.compareAndSet(coroutine, 0, 1))
        COROUTINE_SUSPENDED
    }
}

/**
 * Starts block with value without interception. newContext's thread values apply only while the
 * synchronous part runs and are restored afterwards. If block suspends, the ContextContinuation
 * holding newContext resumes uCont later.
 */
suspend fun <T, V> invokeWithThreadContext(
    newContext: CoroutineContext,
    value: V,
    countOrElement: Any?,
    block: suspend (V) -> T,
): T {
    return suspendCoroutineUninterceptedOrReturn { uCont ->
        val oldValue = updateThreadContext(newContext, countOrElement)
        try {
            block.startCoroutineUninterceptedOrReturn(value, ContextContinuation(uCont, newContext))
        } finally {
            restoreThreadContext(newContext, oldValue)
        }
    }
}
