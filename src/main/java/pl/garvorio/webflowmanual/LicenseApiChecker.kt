/*
 * Checks a license key by POSTing it as a small JSON object to a configured endpoint and turning
 * the HTTP reply into a Result. verify runs the request on the calling thread, and verifyAsync
 * runs it on a new thread. The reply body is read without a JSON library: a regex pulls single
 * fields out, and hand-written escape and unescape routines handle string values. A 2xx reply goes
 * to parseSuccessResponse and any other status to parseFailureResponse, which infers a
 * LicenseStatus from the error text and the status code.
 */
package pl.garvorio.webflowmanual

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

/** Checks a license key against the license server. */
internal class LicenseApiChecker(
    private val endpointUrl: String,
    private val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    // Outcome of one check; expires stays empty and daysLeft null when the server supplied no
    // usable value.
    data class Result(
        val status: LicenseStatus,
        val message: String,
        val expires: String = "",
        val daysLeft: Int? = null,
    ) {
        val isActive: Boolean get() = status == LicenseStatus.ACTIVE
    }

    // Starts a fresh named thread for each call, and the callback is invoked on that thread, not
    // on the caller's.
    fun verifyAsync(key: String, callback: (Result) -> Unit) {
        thread(start = true, name = "license-api-check") {
            callback(verify(key))
        }
    }

    // Blocks for up to the connect and read timeouts; every failure is folded into a Result, so
    // this never throws from the network path.
    fun verify(key: String): Result {
        val safeKey = key.trim()
        // A key that is blank after trimming is rejected as INVALID before any connection is
        // opened.
        if (safeKey.isBlank()) {
            return Result(LicenseStatus.INVALID, "Podaj klucz licencyjny.")
        }

        var connection: HttpURLConnection? = null
        return try {
            connection = connectionFactory(URL(endpointUrl))
            connection.requestMethod = "POST"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")

            // The payload is built by hand, so the key must pass through escapeJson to stay a
            // valid JSON string, for example a"b becomes {"key":"a\"b"}.
            val payload = "{\"key\":\"" + escapeJson(safeKey) + "\"}"
            connection.outputStream.use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request, so it must follow the write to outputStream.
            val status = connection.responseCode
            val responseBody = readResponseBody(connection)
            if (status in 200..299) {
                parseSuccessResponse(responseBody)
            } else {
                parseFailureResponse(responseBody, status)
            }
        } catch (e: Exception) {
            // Any exception, including a malformed endpointUrl or a timeout, maps to the same
            // generic NETWORK_ERROR result.
            Result(LicenseStatus.NETWORK_ERROR, NETWORK_ERROR_MESSAGE)
        } finally {
            // Runs on every path, including the early-return-free success and failure branches, to
            // release the connection.
            connection?.disconnect()
        }
    }

    // Returns an empty string when neither stream is available, so the parsers always receive a
    // non-null body.
    private fun readResponseBody(connection: HttpURLConnection): String {
        // Error responses carry their body in the error stream.
        val stream = try {
            connection.inputStream
        } catch (e: Exception) {
            // Reached when inputStream throws, as HttpURLConnection does for error statuses;
            // errorStream may be null, which triggers the ?: return.
            connection.errorStream
        } ?: return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 8_000
        const val DEFAULT_READ_TIMEOUT_MS = 8_000

        private const val NETWORK_ERROR_MESSAGE = "Nie udalo sie polaczyc z serwerem licencji."

        internal fun parseSuccessResponse(body: String): Result {
            // Only a captured true or a numeric 1 counts as valid; a missing or false field falls
            // through to the NETWORK_ERROR result below.
            val valid = extractBooleanField(body, "valid") == true
            if (!valid) {
                return Result(LicenseStatus.NETWORK_ERROR, NETWORK_ERROR_MESSAGE)
            }
            val expires = extractStringField(body, "expires")
            val daysLeft = extractIntField(body, "days_left")
            return Result(
                status = LicenseStatus.ACTIVE,
                message = buildActiveMessage(expires, daysLeft),
                expires = expires,
                daysLeft = daysLeft,
            )
        }

        /**
         * Still extracts expires and days_left, so an EXPIRED result can carry the server's date.
         */
        internal fun parseFailureResponse(body: String, responseCode: Int): Result {
            val detail = extractErrorMessage(body)
            val status = classifyFailure(detail, responseCode)
            return Result(
                status = status,
                message = buildFailureMessage(status, detail),
                expires = extractStringField(body, "expires"),
                daysLeft = extractIntField(body, "days_left"),
            )
        }

        /**
         * Chooses the wording by which fields are present, e.g. expires "2030-01-01" with daysLeft
         * null uses the second branch.
         */
        private fun buildActiveMessage(expires: String, daysLeft: Int?): String {
            return when {
                expires.isNotBlank() && daysLeft != null -> "Licencja aktywna do " + expires + ", pozostalo " + daysLeft + " dni."
                expires.isNotBlank() -> "Licencja aktywna do " + expires + "."
                daysLeft != null -> "Licencja aktywna. Pozostalo " + daysLeft + " dni."
                else -> "Licencja aktywna."
            }
        }

        private fun buildFailureMessage(status: LicenseStatus, detail: String): String {
            // Trimmed once so a whitespace-only detail is treated as absent in every branch below.
            val safeDetail = detail.trim()
            return when (status) {
                LicenseStatus.MISSING_KEY -> "Brak klucza licencyjnego."
                LicenseStatus.INVALID -> buildString {
                    append("Klucz licencyjny jest niepoprawny.")
                    if (safeDetail.isNotBlank()) append(" ").append(safeDetail)
                }
                LicenseStatus.INACTIVE -> if (safeDetail.isNotBlank()) "Klucz licencyjny jest nieaktywny. " + safeDetail else "Klucz licencyjny jest nieaktywny."
                LicenseStatus.EXPIRED -> if (safeDetail.isNotBlank()) "Licencja wygasla. " + safeDetail else "Licencja wygasla."
                LicenseStatus.ACTIVE -> "Licencja aktywna."
                LicenseStatus.NETWORK_ERROR -> buildString {
                    append("Nie udalo sie polaczyc z serwerem licencji.")
                    if (safeDetail.isNotBlank()) append(" ").append(safeDetail)
                }
            }
        }

        /**
         * Text matches win over the status code, and the order matters: a 500 whose message
         * contains "expired" yields EXPIRED. With no matching text, 404 yields INVALID and 503
         * yields NETWORK_ERROR.
         */
        private fun classifyFailure(detail: String, responseCode: Int): LicenseStatus {
            val text = detail.lowercase(Locale.US)
            return when {
                "inactive" in text -> LicenseStatus.INACTIVE
                "expired" in text -> LicenseStatus.EXPIRED
                "not found" in text -> LicenseStatus.INVALID
                "invalid" in text -> LicenseStatus.INVALID
                responseCode in 400..499 -> LicenseStatus.INVALID
                else -> LicenseStatus.NETWORK_ERROR
            }
        }

        private fun extractErrorMessage(body: String): String {
            if (body.isBlank()) return ""
            // Falls back through error, message and detail fields, and finally to the raw body
            // with tags stripped and whitespace collapsed, so an HTML error page still yields
            // readable text.
            return extractStringField(body, "error")
                .ifBlank { extractStringField(body, "message") }
                .ifBlank { extractStringField(body, "detail") }
                .ifBlank { body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim() }
        }

        private fun extractJsonToken(body: String, key: String): String? {
            // Matches the first occurrence of "key": followed by a quoted string with escapes,
            // true, false, null, or an integer or decimal number; key names match
            // case-insensitively.
            val pattern = Regex(
                "\"${Regex.escape(key)}\"\\s*:\\s*(\"(?:\\\\.|[^\"\\\\])*\"|true|false|null|-?\\d+(?:\\.\\d+)?)",
                RegexOption.IGNORE_CASE,
            )
            // Group 1 is the raw token, with quotes kept for strings, or null when the key is
            // absent.
            return pattern.find(body)?.groupValues?.getOrNull(1)
        }

        private fun extractBooleanField(body: String, key: String): Boolean? {
            val value = extractJsonToken(body, key)?.trim()?.lowercase(Locale.US) ?: return null
            return when (value) {
                "true", "1", "yes" -> true
                "false", "0", "" -> false
                else -> null
            }
        }

        /**
         * Strips the surrounding quotes and unescapes string tokens, maps a literal null to empty,
         * and returns numbers and booleans as their raw text.
         */
        private fun extractStringField(body: String, key: String): String {
            if (body.isBlank()) return ""
            val value = extractJsonToken(body, key) ?: return ""
            return when {
                value.length >= 2 && value.first() == '"' && value.last() == '"' ->
                    decodeJsonString(value.substring(1, value.length - 1)).trim()
                value.equals("null", ignoreCase = true) -> ""
                else -> value
            }
        }

        /**
         * Quoted numbers keep their quotes and decimals are not integers, so "12" or 12.5 yield
         * null while 12 yields 12.
         */
        private fun extractIntField(body: String, key: String): Int? {
            if (body.isBlank()) return null
            return extractJsonToken(body, key)?.trim()?.toIntOrNull()
        }

        /**
         * Walks the content between the quotes; a lone trailing backslash is copied as is.
         */
        private fun decodeJsonString(value: String): String {
            val out = StringBuilder(value.length)
            var index = 0
            while (index < value.length) {
                val char = value[index]
                if (char != '\\' || index + 1 >= value.length) {
                    out.append(char)
                    index += 1
                    continue
                }
                val next = value[index + 1]
                if (next == 'u' && index + 5 < value.length) {
                    val code = value.substring(index + 2, index + 6).toIntOrNull(16)
                    if (code != null) {
                        out.append(code.toChar())
                        index += 6
                        continue
                    }
                }
                // Unknown escapes such as \" or \/ keep just the escaped character.
                val replacement = when (next) {
                    'b' -> '\b'
                    'f' -> '\u000C'
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    else -> next
                }
                out.append(replacement)
                index += 2
            }
            return out.toString()
        }

        /**
         * The extra 8 of capacity leaves room for a few two-character escapes before the builder
         * must grow.
         */
        private fun escapeJson(value: String): String {
            val out = StringBuilder(value.length + 8)
            // Only backslash, quote and the five named control characters are escaped; every other
            // character is copied unchanged.
            value.forEach { char ->
                when (char) {
                    '\\' -> out.append("\\\\")
                    '"' -> out.append("\\\"")
                    '\b' -> out.append("\\b")
                    '\u000C' -> out.append("\\f")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    else -> out.append(char)
                }
            }
            return out.toString()
        }
    }
}
