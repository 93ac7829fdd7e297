/*
 * Stand-in for the Google Calendar events endpoint, which can't be reached here: a small in-memory
 * server on 127.0.0.1 that serves only what CalendarApi calls at
 * /calendar/v3/calendars/primary/events (POST, list, GET, PATCH and DELETE by id). Not the real
 * service; CalendarApi is pointed at it by the system property calendar.events.url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class CalendarStub(port: Int = 0, private val pageSize: Int = 250) {
    /** Stored events by id, in insertion order. */
    val events = LinkedHashMap<String, JSONObject>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { ex -> synchronized(events) { ex.use { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Stores the event under a new id and returns it. */
    fun add(event: JSONObject): JSONObject = synchronized(events) {
        event.put("id", "ev${++lastId}").also { events[it.getString("id")] = it }
    }

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        // Any non-blank text after "Bearer" passes here, whereas the real service answers 401 to a
        // token it cannot verify.
        if (!auth.startsWith("Bearer") || auth.removePrefix("Bearer").isBlank()) {
            return send(ex, 401, error(401, "Missing or empty bearer token"))
        }
        val id = ex.requestURI.path.removePrefix(PATH).removePrefix("/")
        val body = { JSONObject(ex.requestBody.readBytes().decodeToString()) }
        when {
            id.isEmpty() && ex.requestMethod == "POST" -> {
                val event = body()
                val bad = listOf("start", "end").firstOrNull { dateTime(event, it) == null }
                if (bad != null) return send(ex, 400, error(400, "$bad.dateTime is not an RFC 3339 date-time"))
                send(ex, 200, add(event))
            }
            id.isEmpty() && ex.requestMethod == "GET" -> send(ex, 200, list(query(ex)))
            id !in events -> send(ex, 404, error(404, "Not Found"))
            ex.requestMethod == "GET" -> send(ex, 200, events.getValue(id))
            ex.requestMethod == "PATCH" -> {
                val event = events.getValue(id)
                val patch = body()
                patch.keys().forEach { event.put(it, patch.get(it)) }
                send(ex, 200, event)
            }
            ex.requestMethod == "DELETE" -> {
                events.remove(id)
                ex.sendResponseHeaders(204, -1)
            }
            else -> send(ex, 405, error(405, "Method Not Allowed"))
        }
    }

    private fun list(q: List<Pair<String, String>>): JSONObject {
        val param = { name: String -> q.firstOrNull { it.first == name }?.second }
        val filters = q.filter { it.first == "privateExtendedProperty" }.map { it.second.split("=", limit = 2) }
        val timeMin = param("timeMin")?.let { OffsetDateTime.parse(it) }
        var found = events.values.filter { event ->
            val priv = event.optJSONObject("extendedProperties")?.optJSONObject("private") ?: JSONObject()
            filters.all { priv.optString(it[0], null) == it.getOrNull(1) } &&
                    (timeMin == null || dateTime(event, "end")?.isAfter(timeMin) != false)
        }
        // This sorts whether or not singleEvents is set, whereas the real service rejects
        // orderBy=startTime without singleEvents=true.
        if (param("orderBy") == "startTime") found = found.sortedBy { dateTime(it, "start")?.toInstant() }
        val from = param("pageToken")?.toInt() ?: 0
        val to = minOf(found.size, from + minOf(param("maxResults")?.toInt() ?: pageSize, pageSize))
        val page = JSONObject().put("items", JSONArray(found.subList(from, to)))
        return if (to < found.size) page.put("nextPageToken", to.toString()) else page
    }

    private fun query(ex: HttpExchange) = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
        val (k, v) = (it.split("=", limit = 2) + "").map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
        k to v
    }

    /** The field's dateTime, or null when it is missing or not an RFC 3339 date-time. */
    private fun dateTime(event: JSONObject, field: String) =
        runCatching { OffsetDateTime.parse(event.optJSONObject(field)?.optString("dateTime")) }.getOrNull()

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val PATH = "/calendar/v3/calendars/primary/events"
    }
}

/** Starts the stand-in on the port given as the first argument (a free one when 0 or none). */
fun main(args: Array<String>) {
    println("Calendar stand-in: " + CalendarStub(args.firstOrNull()?.toInt() ?: 0).url)
}
