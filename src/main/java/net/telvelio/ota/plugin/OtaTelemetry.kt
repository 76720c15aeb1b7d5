/*
 * Keeps telemetry events in a per-app JSON-lines file and sends them in the background, one HTTP
 * POST per line. enqueue appends an event, trims the file to the newest 200 lines and schedules an
 * immediate flush on a single-thread scheduler unless a flush is already pending in inFlight.
 * flush posts lines in order; on a retryable failure it rewrites the file with the unsent
 * remainder and schedules a delayed retry with doubling backoff, otherwise it empties the file and
 * resets the backoff. Both are synchronized on the instance, so enqueue blocks while a flush is
 * posting. Helpers at the end build ULID strings and ISO-8601 UTC timestamps.
 */
package net.telvelio.ota.plugin

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * File-backed FIFO queue for telemetry events. JSONL on disk at
 * `${filesDir}/ota/<appId>/telemetry.jsonl`; one POST per event
 * (/v1/{appId}/event takes one event at a time).
 */
class OtaTelemetry internal constructor(
    private val filesDir: File,
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "ota-telemetry").apply { isDaemon = true }
        },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val poster: HttpPoster = JdkHttpPoster(),
) {
    // Holds the pending scheduled flush, or null; scheduleFlush returns early while it is set, so
    // a burst of enqueues coalesces into one flush.
    private val inFlight = AtomicReference<ScheduledFuture<*>?>(null)
    // Delay before the next retry, doubled on each retryable failure: 1000, 2000, 4000 … 32000,
    // then capped at 60000. It is volatile because resetForTest writes it without taking the
    // instance lock.
    @Volatile private var backoffMs: Long = INITIAL_BACKOFF_MS

    // Constructor-injectable transport; the default is JdkHttpPoster.
    fun interface HttpPoster {
        fun post(
            endpoint: String,
            appId: String,
            deviceId: String,
            payloadJson: String,
        ): PostResult
    }

    // OK and DROP both advance past the line, while RETRYABLE stops the walk and keeps that line.
    enum class PostResult {
        OK,
        RETRYABLE,
        DROP,
    }

    /** Append a single event to the on-disk queue and dispatch a flush. */
    @Synchronized
    fun enqueue(
        event: OtaTelemetryEvent,
        endpoint: String?,
        appId: String,
        deviceId: String,
    ) {
        // Without an endpoint the event is never written to disk, so nothing is kept to send
        // later.
        if (endpoint.isNullOrBlank()) {
            Log.i(TAG, "drop event (no endpoint) type=${event.type.wire}")
            return
        }
        val file = queueFile(filesDir, appId)
        // Creates ota/<appId>/ so the first append can create the file.
        file.parentFile?.mkdirs()
        appendLine(event.toJsonString(), file)
        // Trimming runs after every append, so the file holds at most MAX_QUEUED_EVENTS lines once
        // enqueue returns.
        trimToCap(file)
        scheduleFlush(endpoint, appId, deviceId)
    }

    /**
     * Walks the queue once, posting each line; stops at the first retryable
     * failure, leaving the failing line plus everything to the right in place.
     * 4xx events are dropped (permanent failure).
     */
    @Synchronized
    fun flush(
        endpoint: String,
        appId: String,
        deviceId: String,
    ) {
        val file = queueFile(filesDir, appId)
        // If any line is not valid JSON, readAllLines moves the whole file aside and returns
        // empty, so one bad line sets aside every queued event.
        val lines = readAllLines(file).toMutableList()
        if (lines.isEmpty()) return

        var sawRetryableFailure = false
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            when (poster.post(endpoint, appId, deviceId, line)) {
                PostResult.OK -> index++
                PostResult.DROP -> {
                    Log.w(TAG, "drop on 4xx")
                    index++
                }
                PostResult.RETRYABLE -> {
                    sawRetryableFailure = true
                }
            }
            if (sawRetryableFailure) break
        }

        if (sawRetryableFailure) {
            writeAllLines(lines.subList(index, lines.size).toList(), file)
            // Runs on the scheduler thread inside the current flush task; it swaps inFlight to the
            // new delayed future, so the running task's compareAndSet no longer clears it.
            scheduleBackoffFlush(endpoint, appId, deviceId)
        } else {
            // Drain succeeded (or all lines were dropped). Wipe the file and
            // reset backoff.
            writeAllLines(emptyList(), file)
            backoffMs = INITIAL_BACKOFF_MS
        }
    }

    /** Test-only: reset queue state between tests. */
    fun resetForTest(appId: String) {
        // Deletes the queue file and cancels any pending flush so the next test starts with an
        // empty queue and the initial delay.
        queueFile(filesDir, appId).delete()
        backoffMs = INITIAL_BACKOFF_MS
        inFlight.getAndSet(null)?.cancel(false)
    }

    private fun scheduleFlush(endpoint: String, appId: String, deviceId: String) {
        // While an immediate or backoff flush is pending, new events wait for it instead of
        // triggering another post.
        if (inFlight.get() != null) return
        // lateinit lets the task reference its own future for the compareAndSet below.
        lateinit var future: ScheduledFuture<*>
        future =
            scheduler.schedule({
                runCatching { flush(endpoint, appId, deviceId) }
                    .onFailure { Log.w(TAG, "flush failed", it) }
                // Frees only its own slot: a backoff flush that flush scheduled keeps it.
                inFlight.compareAndSet(future, null)
            }, 0, TimeUnit.MILLISECONDS)
        inFlight.set(future)
    }

    private fun scheduleBackoffFlush(endpoint: String, appId: String, deviceId: String) {
        // The current delay is used before doubling, so the first retry waits 1000 ms and the next
        // 2000 ms.
        val delay = backoffMs
        backoffMs = minOf(MAX_BACKOFF_MS, backoffMs * 2)
        // cancel(false) does not interrupt a flush that is already running.
        inFlight.getAndSet(null)?.cancel(false)
        lateinit var future: ScheduledFuture<*>
        future =
            scheduler.schedule({
                runCatching { flush(endpoint, appId, deviceId) }
                    .onFailure { Log.w(TAG, "flush failed", it) }
                inFlight.compareAndSet(future, null)
            }, delay, TimeUnit.MILLISECONDS)
        inFlight.set(future)
    }

    private fun appendLine(line: String, file: File) {
        file.appendText(line + "\n", Charsets.UTF_8)
    }

    private fun readAllLinesRaw(file: File): List<String> {
        if (!file.exists()) return emptyList()
        // An unreadable file is treated as an empty queue.
        val text = runCatching { file.readText(Charsets.UTF_8) }.getOrNull() ?: return emptyList()
        // Split + filter empty (handles trailing and interior blank lines).
        return text.split("\n").filter { it.isNotEmpty() }
    }

    private fun readAllLines(file: File): List<String> {
        val lines = readAllLinesRaw(file)
        // Corrupt-line quarantine: if any line fails to parse as JSON, rename
        // the queue and start fresh.
        for (line in lines) {
            // JSONObject throws for any line that is not a JSON object, including a truncated last
            // write.
            if (runCatching { JSONObject(line) }.isFailure) {
                quarantineCorrupt(file)
                return emptyList()
            }
        }
        return lines
    }

    private fun writeAllLines(lines: List<String>, file: File) {
        // The trailing newline keeps the next appendLine on its own line; an empty list writes a
        // zero-length file.
        val body = if (lines.isEmpty()) "" else lines.joinToString(separator = "\n", postfix = "\n")
        // The body is written to a sibling temp file and renamed over the queue; if the rename
        // fails, it is written directly. Errors are swallowed.
        val tmp = File(file.parentFile, file.name + ".tmp")
        runCatching {
            tmp.writeText(body, Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.writeText(body, Charsets.UTF_8)
                tmp.delete()
            }
        }
    }

    private fun trimToCap(file: File) {
        val lines = readAllLinesRaw(file)
        if (lines.size <= MAX_QUEUED_EVENTS) return
        // Keeps the newest events: with 201 lines, the oldest line is discarded.
        val kept = lines.takeLast(MAX_QUEUED_EVENTS)
        writeAllLines(kept, file)
    }

    private fun quarantineCorrupt(file: File) {
        val timestamp = clock()
        // The suffix uses the injected clock, so repeated quarantines at different milliseconds do
        // not collide.
        val corrupt = File(file.parentFile, file.name + ".corrupt-$timestamp")
        file.renameTo(corrupt)
    }

    private class JdkHttpPoster : HttpPoster {
        override fun post(
            endpoint: String,
            appId: String,
            deviceId: String,
            payloadJson: String,
        ): PostResult {
            // appId is URL-encoded because it becomes a path segment.
            val encodedAppId = URLEncoder.encode(appId, "UTF-8")
            val urlString = "$endpoint/v1/$encodedAppId/event"
            // A malformed URL will not improve on retry, so the event is dropped.
            val url = runCatching { URL(urlString) }.getOrElse { return PostResult.DROP }
            val connection =
                runCatching { url.openConnection() as HttpURLConnection }
                    .getOrElse { return PostResult.RETRYABLE }
            return try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("x-ota-device-id", deviceId)
                // The endpoint takes an events array, and each stored line becomes its single
                // element.
                val body = """{"events":[$payloadJson]}"""
                connection.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                }
                val status = connection.responseCode
                // 2xx means sent and 4xx means a permanent rejection; every other status, such as
                // 3xx or 5xx, is retried later.
                when (status) {
                    in 200..299 -> PostResult.OK
                    in 400..499 -> PostResult.DROP
                    else -> PostResult.RETRYABLE
                }
            } catch (_: IOException) {
                PostResult.RETRYABLE
            } finally {
                // Runs whether the post succeeded or threw, releasing the connection.
                connection.disconnect()
            }
        }
    }

    companion object {
        private const val TAG = "OtaTelemetry"

        const val MAX_QUEUED_EVENTS = 200
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 60_000L

        /**
         * Public so callers and tests can locate the same path the queue uses.
         */
        fun queueFile(filesDir: File, appId: String): File =
            File(File(File(filesDir, "ota"), appId), "telemetry.jsonl")
    }
}

private val ULID_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray()
private val ULID_RNG = SecureRandom()

/** Crockford base32 ULID, 26 characters. */
fun generateUlid(nowMs: Long = System.currentTimeMillis()): String {
    // The first 10 characters encode time and the last 16 encode randomness, for 26 in total.
    val chars = CharArray(26)
    var value = nowMs
    // Fills from the right, so chars[0] is the most significant. For example, nowMs = 33
    // (0b100001) gives chars[9] = '1' and chars[8] = '1', with the rest '0'.
    for (i in 9 downTo 0) {
        chars[i] = ULID_ALPHABET[(value and 0x1F).toInt()]
        value = value ushr 5
    }
    val rand = ByteArray(10)
    ULID_RNG.nextBytes(rand)
    var buffer = 0L
    var bits = 0
    var idx = 0
    // 16 characters × 5 bits use exactly the 80 random bits in 10 bytes. Only the low `bits` bits
    // of buffer are unconsumed, so older bits shifting off the top of the Long do not matter.
    for (i in 10 until 26) {
        while (bits < 5 && idx < 10) {
            buffer = (buffer shl 8) or (rand[idx].toLong() and 0xFF)
            bits += 8
            idx++
        }
        bits -= 5
        val bucket = ((buffer ushr bits) and 0x1F).toInt()
        chars[i] = ULID_ALPHABET[bucket]
    }
    return String(chars)
}

internal fun formatIso8601Utc(epochMs: Long): String {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe; Locale.ROOT
    // keeps the digits ASCII.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date(epochMs))
}
