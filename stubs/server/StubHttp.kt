// Stand-in for the app's REST backend (not part of this project): request parsing and JSON helpers
// used by StubServer.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** An uploaded file part of a multipart request. */
class Upload(val fileName: String, val bytes: ByteArray)

/** One API call: the route below "api/", its fields (query, form or multipart text parts) and files. */
class ApiCall(val route: String, val params: Map<String, String>, val files: Map<String, Upload>, val token: String?, val locale: String) {
    operator fun get(key: String): String = params[key]?.trim() ?: ""
    fun int(key: String): Int? = get(key).toDoubleOrNull()?.toInt()

    companion object {
        fun parse(request: RecordedRequest, route: String): ApiCall {
            val params = HashMap<String, String>()
            val files = HashMap<String, Upload>()
            val url = request.requestUrl
            url?.queryParameterNames()?.forEach { params[it] = url.queryParameter(it) ?: "" }
            val body = request.body.readByteArray()
            val type = request.getHeader("Content-Type") ?: ""
            if (type.startsWith("application/x-www-form-urlencoded")) {
                String(body, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.forEach {
                    params[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
                }
            } else if (type.startsWith("multipart/")) {
                val boundary = type.substringAfter("boundary=").substringBefore(';').trim('"')
                parseMultipart(body, boundary, params, files)
            }
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
            val locale = request.getHeader("locale")?.trim()?.ifEmpty { null } ?: "en"
            return ApiCall(route, params, files, token, locale)
        }

        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

        /** ISO-8859-1 maps every byte to one char, so file bytes survive the string splitting. */
        private fun parseMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
            val nameRe = Regex("; name=\"([^\"]*)\"")
            val fileRe = Regex("filename=\"([^\"]*)\"")
            for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
                val head = part.substringBefore("\r\n\r\n", "")
                val name = nameRe.find(head)?.groupValues?.get(1) ?: continue
                val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val fileName = fileRe.find(head)?.groupValues?.get(1)
                if (fileName != null) files[name] = Upload(fileName, bytes) else params[name] = String(bytes, Charsets.UTF_8)
            }
        }
    }
}

/** Builds a JSON object from pairs; values may be strings, numbers, booleans, lists, JSON or null. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
fun JsonObject.int(key: String): Int = str(key).toDoubleOrNull()?.toInt() ?: 0
fun JsonObject.num(key: String): Double = str(key).toDoubleOrNull() ?: 0.0
fun JsonObject.objects(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

fun respond(code: Int, body: JsonElement): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

/** Laravel-style page: total, current_page, per_page, last_page and the page's items under "data". */
fun page(items: List<JsonElement>, page: Int?, size: Int = 10): JsonObject {
    val p = maxOf(page ?: 1, 1)
    return obj("total" to items.size, "current_page" to p, "per_page" to size,
        "last_page" to maxOf(1, (items.size + size - 1) / size), "data" to items.drop((p - 1) * size).take(size))
}

/** Server times are UTC "yyyy-MM-dd HH:mm:ss", as the app parses them. */
fun serverTime(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
}

fun now(): String = serverTime().format(Date())

fun parseTime(s: String): Date? = runCatching { serverTime().parse(s) }.getOrNull()

/** Reads a file of this folder from the classpath ("/server/<name>"), else from stubs/server/ under the working dir. */
fun resource(name: String): ByteArray =
    StubServer::class.java.getResourceAsStream("/server/$name")?.use { it.readBytes() } ?: File("stubs/server/$name").readBytes()
