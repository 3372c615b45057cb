/*
 * Talks to the watch HTTPS JSON API using the session held in a SecureStore, and pushes queued
 * offline operations before pulling a full snapshot. request performs one call: it checks the
 * path, attaches session headers, sends an optional JSON body and turns HTTP, parse and I/O
 * failures into ApiException. callWithAuthRetry wraps it to refresh tokens once after a 401,
 * clearing the session and cancelling reminders when the device is revoked or the account
 * disabled. syncQueue runs under a process-wide lock, sends each queued operation through
 * callWithAuthRetry, hands the snapshot to a store update and reschedules reminders, stopping
 * whenever the logged-in device id changes.
 */
package app.reader

import android.content.Context
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class WatchApiClient(val context: Context) {

    /**
     * Opened with the same "watch-v1" name as WatchActionRunner's action 4; every read goes
     * through getSession or getData at the moment of use, so a login or logout elsewhere is seen
     * between steps.
     */
    val store: SecureStore = SecureStore(context, "watch-v1")

    // Calls the API and, on an expired session, refreshes the tokens once and retries.
    fun callWithAuthRetry(
        path: String,
        body: JSONObject? = null,
        handler: OperationEnqueuer? = null
    ): JSONObject {
        // The device id before the first attempt is the reference for spotting an account switch
        // during this call; it is null with no session, and then request itself fails with
        // LOGIN_REQUIRED.
        val originalUserId: String? = store.getSession()?.optString("deviceId")
        try {
            return request(path, body, handler, true)
        } catch (error: ApiException) {
            // Only a 401 or an ACCOUNT_DISABLED error goes on to the recovery below; any other
            // code, such as 500, is rethrown unchanged.
            if (
                error.code != 401 &&
                error.body != "ACCOUNT_DISABLED"
            ) {
                throw error
            }

            val finalAccountFailure: Boolean =
                error.body == "DEVICE_REVOKED" ||
                        error.body == "ACCOUNT_DISABLED"

            // A revoked device or disabled account cannot be recovered by refreshing, so reminders
            // are cancelled and the session wiped before the error reaches the caller.
            if (finalAccountFailure) {
                ReminderPlanner.cancelReminders(context)
                store.clearSession()
                throw error
            }

            // If the session vanished meanwhile, for example after a logout, the original error is
            // rethrown and no refresh is tried.
            val session: JSONObject = store.getSession() ?: throw error

            // A different device id means another account logged in during the call; retrying
            // would resend the old request with the new account's tokens, so it stops with an
            // IllegalStateException.
            if (session.optString("deviceId") != originalUserId) {
                throw IllegalStateException(
                    "\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u672c\u6b21\u8bf7\u6c42\u5df2\u505c\u6b62"
                )
            }

            // The refresh call is unauthenticated and carries the device id, secret and refresh
            // token in its body; its reply goes to a store update together with originalUserId.
            try {
                val refreshed: JSONObject = request(
                    "refresh",
                    JSONObject()
                        .put("deviceId", session.getString("deviceId"))
                        .put("deviceSecret", session.getString("deviceSecret"))
                        .put("refreshToken", session.getString("refreshToken")),
                    null,
                    false
                )
                store.updateData(SessionCheckFunction(originalUserId, refreshed, 1))
            } catch (refreshError: ApiException) {
                // Only 401 or 403 on refresh end the session; other refresh errors, such as a lost
                // connection, keep it so a later call can try again.
                if (
                    refreshError.code == 401 ||
                    refreshError.code == 403
                ) {
                    ReminderPlanner.cancelReminders(context)
                    store.clearSession()
                }
                throw refreshError
            }
            // Exactly one retry: a second 401 here reaches the caller with no further refresh.
            return request(path, body, handler, true)
        }
    }

    // Unauthenticated calls (login, mfa, pair/*) use this directly with authenticated = false.
    @Throws(ApiException::class)
    fun request(
        path: String,
        body: JSONObject?,
        handler: OperationEnqueuer?,
        authenticated: Boolean
    ): JSONObject {
        // The whole path must be lowercase letters, slashes and hyphens: "snapshot" passes, while
        // an empty path or "refresh?x" throws IllegalArgumentException before any connection
        // opens, keeping query strings and other characters out of the URL.
        require(Pattern.compile("[a-z/-]+").matcher(path).matches())

        val session: JSONObject? = store.getSession()

        // Raised as a 401, so callWithAuthRetry enters its recovery path, finds no session and
        // rethrows this error.
        if (authenticated && session == null) {
            throw ApiException(
                401,
                "LOGIN_REQUIRED",
                "\u8bf7\u5148\u767b\u5f55"
            )
        }

        // Plain concatenation, so the base must end with a slash: the default base plus "snapshot"
        // ends in "/v1/snapshot".
        val endpoint =
            baseUrl() + path
        val connection: HttpsURLConnection =
            URL(endpoint).openConnection() as HttpsURLConnection

        return try {
            connection.connectTimeout = 12_000
            // The "ai" path may wait 90 seconds between reads and other paths 20, while connecting
            // is capped at 12 seconds for all.
            connection.readTimeout = if (path == "ai") {
                90_000
            } else {
                20_000
            }
            // Redirects are not followed, so a 3xx reply falls to the failure handling below and
            // the session headers are never sent on to another host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty(
                "Accept",
                "application/json"
            )

            // Authenticated calls carry the access token plus the device id and secret; session
            // cannot be null here because of the check above.
            if (authenticated) {
                connection.setRequestProperty(
                    "Authorization",
                    "Bearer " +
                            session!!.getString("accessToken")
                )
                connection.setRequestProperty(
                    "X-Watch-Device",
                    session.getString("deviceId")
                )
                connection.setRequestProperty(
                    "X-Watch-Secret",
                    session.getString("deviceSecret")
                )
            }

            // Without a body the connection keeps its default GET method; with one, the UTF-8 body
            // is limited to 32,768 bytes, and a larger one throws IllegalArgumentException, which
            // the IOException handler does not catch.
            if (body != null) {
                val encoded: ByteArray =
                    body.toString().toByteArray(Charsets.UTF_8)
                require(encoded.size <= 32_768)

                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )
                connection.outputStream.use {
                    it.write(encoded)
                }
            }

            val status: Int = connection.responseCode

            // Non-2xx replies are read from errorStream, which may be null when the server sent no
            // body.
            val stream =
                if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
            // A streamed (server-sent events) answer is passed to the handler chunk by chunk.
            val parsed: JSONObject =
                if (
                    status in 200..299 &&
                    handler != null &&
                    connection.contentType
                        ?.startsWith(
                            "text/event-stream"
                        ) == true
                ) {
                    // Each line goes to the parser, only non-null results reach the handler, and
                    // the final parser.result() is returned under "text".
                    val parser = ChatStreamParser()
                    BufferedReader(
                        stream.reader(Charsets.UTF_8)
                    ).useLines { lines ->
                        lines.forEach { line ->
                            parser.parseLine(line)
                                ?.let(handler::invoke)
                        }
                    }
                    JSONObject().put(
                        "text",
                        parser.result()
                    )
                } else {
                    // A null stream becomes "{}", so an empty error reply still ends in a
                    // REQUEST_FAILED exception with the status in its message.
                    val text: String =
                        stream?.use { input ->
                            val output =
                                ByteArrayOutputStream()
                            val chunk =
                                ByteArray(8192)
                            while (true) {
                                val count: Int =
                                    input.read(chunk)
                                if (count < 0) {
                                    break
                                }
                                // The cap is checked before each write: 2,000,000 bytes in total
                                // are allowed, but after 244 full chunks (1,998,848 bytes) another
                                // 8,192-byte read would reach 2,007,040 and throws TOO_LARGE as a
                                // 503.
                                if (
                                    output.size() + count >
                                    2_000_000
                                ) {
                                    throw ApiException(
                                        503,
                                        "TOO_LARGE",
                                        "\u4e91\u7aef\u6570\u636e\u8fc7\u5927\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                    )
                                }
                                output.write(
                                    chunk,
                                    0,
                                    count
                                )
                            }
                            output
                                .toString("UTF-8")
                        }
                            ?: "{}"
                    // A body that is not a JSON object, such as an HTML error page, fails here
                    // with the real status and API_UNAVAILABLE, ahead of the status check below
                    // and even on a 2xx reply.
                    runCatching {
                        JSONObject(text)
                    }
                        .getOrElse {
                            throw ApiException(
                                status,
                                "API_UNAVAILABLE",
                                "\u624b\u8868\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                            )
                        }
                }

            // Error replies use the server's "code" and "error" fields when present, else
            // REQUEST_FAILED and a message containing the status.
            if (status !in 200..299) {
                throw ApiException(
                    status,
                    parsed.optString(
                        "code",
                        "REQUEST_FAILED"
                    ),
                    parsed.optString(
                        "error",
                        "\u670d\u52a1\u4e0d\u53ef\u7528\uff08$status\uff09"
                    )
                )
            }
            parsed
        } catch (error: IOException) {
            throw ApiException(
                0,
                "CONNECTION_UNAVAILABLE",
                "\u6682\u65f6\u65e0\u6cd5\u8054\u7f51\uff0c\u7f13\u5b58\u5185\u5bb9\u4ecd\u53ef\u4f7f\u7528"
            )
        } finally {
            // The connection is released on every path, the size and parse failures included.
            connection.disconnect()
        }
    }

    // Uploads the queued operations, then replaces the cache with a fresh snapshot.
    fun syncQueue(): String {
        // The lock lives in the companion object, so syncs from every client instance in the
        // process run one at a time.
        synchronized(
            syncLock
        ) {
            val user: String =
                store
                    .getSession()
                    ?.optString("deviceId")
                    ?: throw ApiException(
                        401,
                        "LOGIN_REQUIRED",
                        "\u8bf7\u5148\u767b\u5f55"
                    )

            // The queue is read once; operations added while the loop runs are not part of this
            // pass.
            val queue: JSONArray =
                store.getData().optJSONArray("queue")
                    ?: JSONArray()

            var pending = 0

            for (index in 0 until
                    queue.length()) {
                // The account check runs before each operation, so a logout (null session) or a
                // switch mid-sync stops the loop before the next upload.
                if (store.getSession()
                        ?.optString(
                            "deviceId"
                        ) != user
                ) {
                    throw IllegalStateException(
                        "\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u672c\u6b21\u540c\u6b65\u5df2\u505c\u6b62"
                    )
                }

                val operation: JSONObject =
                    queue.getJSONObject(index)

                // Operations already marked with a conflict are not resent; they only add to the
                // pending count in the result.
                if (
                    operation.has(
                        "conflict"
                    )
                ) {
                    pending++
                    continue
                }

                try {
                    // Each operation object is posted as is to the operations endpoint; on success
                    // its operationId is handed to a store update.
                    callWithAuthRetry(
                        "operations",
                        operation,
                        null
                    )
                    val operationId: String =
                        operation.getString(
                            "operationId"
                        )
                    store.updateData(ReminderQueueUpdater(operationId, 1))
                } catch (error: ApiException) {
                    // Conflict, not-found and unprocessable replies are treated as rejections of
                    // this one operation: it is marked with the error message through a store
                    // update, counted as pending, and the loop moves on, while any other error
                    // aborts the whole sync before the snapshot.
                    if (
                        error.code ==
                        409 ||
                        error.code ==
                        404 ||
                        error.code ==
                        422
                    ) {
                        val operationId: String =
                            operation.getString(
                                "operationId"
                            )
                        store.updateData(
                            ActionHandler(
                                operationId,
                                error.message
                                    ?: "\u5185\u5bb9\u5df2\u53d8\u5316",
                                6
                            )
                        )
                        pending++
                        continue
                    }
                    throw error
                }
            }

            // The snapshot is fetched only after each queued operation was handled, so it reflects
            // the uploads.
            val snapshot: JSONObject =
                callWithAuthRetry(
                    "snapshot",
                    null,
                    null
                )

            // A missing apiVersion reads as 0 and is rejected like any value other than 1, before
            // anything is written.
            if (
                snapshot.optInt(
                    "apiVersion"
                ) != 1
            ) {
                throw IllegalStateException(
                    "\u670d\u52a1\u7248\u672c\u4e0d\u517c\u5bb9"
                )
            }

            // Checked again after the network round trip, so a snapshot fetched for one account is
            // not written once another account is logged in.
            if (store.getSession()
                    ?.optString("deviceId") !=
                user
            ) {
                throw IllegalStateException(
                    "\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u672c\u6b21\u540c\u6b65\u5df2\u505c\u6b62"
                )
            }

            // The store update receives this counter, and the count read after it returns drives
            // the first message.
            val failed =
                Ref.IntRef()

            store.updateData(
                ActionTask(
                    user,
                    snapshot,
                    failed,
                    7
                )
            )

            // Reminders are rescheduled only after the snapshot update has returned.
            ReminderPlanner.scheduleReminders(
                context
            )

            // Parts are joined with a full-width semicolon: failed 2 and pending 1 give "2
            // 个模块未更新，缓存仅供参考；1 项需处理", and both zero give just "已同步".
            return listOf(
                if (failed.element > 0) {
                    "${failed.element} 个模块未更新，缓存仅供参考"
                } else {
                    "已同步"
                },
                if (pending > 0) {
                    "$pending 项需处理"
                } else {
                    null
                }
            )
                .filterNotNull()
                .joinToString(
                    "\uff1b"
                )
        }
    }

    companion object {
        private val syncLock = Any()

        // The API base address; the system property "watch.api.base" points it at another
        // (HTTPS) server, such as the local stand-in.
        @JvmStatic
        fun baseUrl(): String =
            System.getProperty("watch.api.base", "https://watch.example/api/watch/v1/")
    }
}
