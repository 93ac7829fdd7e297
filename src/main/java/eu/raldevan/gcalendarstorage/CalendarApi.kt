/*
 * Stores tasks as events on a calendar events REST endpoint and reads them back, tagging each
 * event with app, priority, taskStatus and idempotencyKey in its private extended properties.
 * create builds a key from the title and start, asks the server for an open event with that key,
 * and posts a new event only if none is found. listOpen and listDoneIds page through events
 * filtered by the app tag and check taskStatus on the client. complete reads an event and patches
 * its status to done, and deleteAllDone deletes every done event. All requests share one
 * OkHttpClient and eventsUrl, and any non-2xx response throws IllegalArgumentException carrying
 * the status code and body.
 */
package eu.raldevan.gcalendarstorage

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Przechowywanie zadań w kalendarzu 'primary'.
 * - Tagi: extendedProperties.private = { app, priority, taskStatus(open/done), idempotencyKey }
 * - Usuwanie 'done' usuwa zdarzenia na serwerze.
 */
class CalendarApi {

    /**
     * callTimeout caps the whole call, reading the body included, at 30 s, while the connect and
     * read limits apply to single phases.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(Duration.ofSeconds(30))
        .connectTimeout(Duration.ofSeconds(10))
        .readTimeout(Duration.ofSeconds(20))
        .build()

    /**
     * Address of the events endpoint; the system property calendar.events.url points it at another
     * server, such as the stand-in in stubs/.
     */
    private val eventsUrl = System.getProperty("calendar.events.url", "https://www.googleapis.com/calendar/v3/calendars/primary/events")

    /**
     * URLEncoder does form encoding, so a space becomes '+' and '=' becomes %3D; the result is
     * used in query values and in event-id path segments.
     */
    private fun enc(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8.toString())

    private fun authHeader(accessToken: String) = "Bearer $accessToken"

    // Tworzenie zdarzenia
    fun create(accessToken: String, c: TaskCommand): String {
        // Building the key first lets a repeated create with the same title and start return the
        // existing event's id instead of adding a duplicate.
        val idempotencyKey = buildIdempotencyKey(c)
        findOpenByIdempotencyKey(accessToken, idempotencyKey)?.let { return it }

        // New events start with taskStatus "open", and their reminders are a single popup 10
        // minutes before start, with the calendar defaults turned off.
        val body = JSONObject()
            .put("summary", c.title)
            .put("description", c.description)
            .put("visibility", "private")
            .put("start", JSONObject().put("dateTime", c.startIso))
            .put("end", JSONObject().put("dateTime", c.endIso))
            .put("extendedProperties", JSONObject()
                .put("private", JSONObject()
                    .put("app", "GCalendarStorage")
                    .put("priority", c.priority)
                    .put("taskStatus", "open")
                    .put("idempotencyKey", idempotencyKey)
                )
            )
            .put("reminders", JSONObject().put("useDefault", false).put(
                "overrides", JSONArray().put(JSONObject().put("method", "popup").put("minutes", 10))
            ))

        val req = Request.Builder()
            .url(eventsUrl)
            .header("Authorization", authHeader(accessToken))
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response on both paths; a success returns the server-assigned "id" from
        // the created event.
        http.newCall(req).execute().use { res ->
            val s = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw IllegalArgumentException("Calendar HTTP ${res.code}: $s")
            return JSONObject(s).getString("id")
        }
    }

    // Lista 'open'
    fun listOpen(accessToken: String): List<CalendarTask> {
        // Encodes to "app%3DGCalendarStorage", so the server returns only events whose private
        // property app equals GCalendarStorage.
        val appFilter = enc("app=GCalendarStorage")
        // Only events ending after this moment, 30 days before now, are listed; orderBy=startTime
        // is accepted only together with singleEvents=true.
        val timeMin = OffsetDateTime.now().minusDays(30).toString()
        var pageToken: String? = null
        val out = mutableListOf<CalendarTask>()
        do {
            // Paged as in listDoneIds: later requests carry the previous response's nextPageToken.
            val pageParam = pageToken?.let { "&pageToken=${enc(it)}" }.orEmpty()
            val url = eventsUrl +
                    "?singleEvents=true&orderBy=startTime&timeMin=${enc(timeMin)}&privateExtendedProperty=$appFilter$pageParam"

            val req = Request.Builder().url(url)
                .header("Authorization", authHeader(accessToken)).get().build()

            http.newCall(req).execute().use { res ->
                val s = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw IllegalArgumentException("Calendar LIST HTTP ${res.code}: $s")
                val root = JSONObject(s)
                val items = root.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val priv = item.optJSONObject("extendedProperties")?.optJSONObject("private") ?: JSONObject()
                    // A missing taskStatus defaults to "open", so tagged events without a status
                    // are listed as open tasks.
                    val status = priv.optString("taskStatus", "open")
                    if (status != "open") continue

                    val id = item.getString("id")
                    val title = item.optString("summary", "(bez tytułu)")
                    val start = item.optJSONObject("start")?.let {
                        // All-day events carry "date" instead of "dateTime", so that value is used
                        // instead; an event with no start object gets "".
                        it.optString("dateTime", it.optString("date", ""))
                    } ?: ""
                    val priority = priv.optString("priority", "normal")

                    out += CalendarTask(id, title, start, priority, status)
                }
                // optString returns "" when the token is absent, and takeIf turns that into null,
                // which ends the loop after the last page.
                pageToken = root.optString("nextPageToken").takeIf { !it.isNullOrBlank() }
            }
        } while (pageToken != null)
        return out
    }

    // Oznaczenie zadania jako 'done'
    fun complete(accessToken: String, eventId: String) {
        // 1) Pobierz event (żeby móc dopisać 'done' bez kasowania)
        val getReq = Request.Builder()
            .url("$eventsUrl/${enc(eventId)}")
            .header("Authorization", authHeader(accessToken))
            .get().build()

        // The full event is fetched so that its existing private properties can be sent back with
        // the new status.
        val event = http.newCall(getReq).execute().use { res ->
            val s = res.body?.string().orEmpty()
            if(!res.isSuccessful) throw IllegalArgumentException("Calendar GET HTTP ${res.code}: $s")
            JSONObject(s)
        }

        // 2) Zaktualizuj extendedProperties.private.taskStatus = done
        val ext = event.optJSONObject("extendedProperties") ?: JSONObject()
        // Copying the fetched private map keeps keys such as priority and idempotencyKey in the
        // patch body; app is set again for events that lacked it.
        val priv = ext.optJSONObject("private") ?: JSONObject()
        priv.put("app", "GCalendarStorage").put("taskStatus", "done")
        val patchBody = JSONObject().put("extendedProperties", JSONObject().put("private", priv))

        // 3) PATCH
        val patchReq = Request.Builder()
            .url("$eventsUrl/${enc(eventId)}")
            .header("Authorization", authHeader(accessToken))
            .patch(patchBody.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // The body is read only when the request fails, for the error message.
        http.newCall(patchReq).execute().use { res ->
            if (!res.isSuccessful) throw IllegalArgumentException("Calendar PATCH HTTP ${res.code}: ${res.body?.string()}")
        }
    }


    /**
     * Deletes one event per request, in list order, and returns how many ids were found. If any
     * delete fails, the exception stops the loop, and events deleted before it stay deleted.
     */
    fun deleteAllDone(accessToken: String): Int {
        val ids = listDoneIds(accessToken)
        ids.forEach { id ->
            val req = Request.Builder()
                .url("$eventsUrl/${enc(id)}")
                .header("Authorization", authHeader(accessToken))
                .delete().build()
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw IllegalArgumentException("Calendar DELETE HTTP ${res.code}: ${res.body?.string()}")
            }
        }
        return ids.size
    }

    // Wewnętrzna lista 'done'
    private fun listDoneIds(accessToken: String): List<String> {
        val appFilter = enc("app=GCalendarStorage")
        var pageToken: String? = null
        val out = mutableListOf<String>()
        do {
            val pageParam = pageToken?.let { "&pageToken=${enc(it)}" }.orEmpty()
            val url = eventsUrl +
                    "?singleEvents=true&maxResults=250&privateExtendedProperty=$appFilter$pageParam"
            val req = Request.Builder().url(url).header("Authorization", authHeader(accessToken)).get().build()
            http.newCall(req).execute().use { res ->
                val s = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw IllegalArgumentException("Calendar LIST(DONE) HTTP ${res.code}: $s")
                val root = JSONObject(s)
                val items = root.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val priv = item.optJSONObject("extendedProperties")?.optJSONObject("private") ?: JSONObject()
                    // Here optString has no default, so only events whose status is exactly "done"
                    // are collected; missing statuses give "" and are skipped.
                    if (priv.optString("taskStatus") == "done") out += item.getString("id")
                }
                pageToken = root.optString("nextPageToken").takeIf { !it.isNullOrBlank() }
            }
        } while (pageToken != null)
        return out
    }

    private fun findOpenByIdempotencyKey(accessToken: String, idempotencyKey: String): String? {
        val appFilter = enc("app=GCalendarStorage")
        // The key holds '|' and spaces, which become %7C and '+'. With two privateExtendedProperty
        // parameters, an event must match both to be returned.
        val keyFilter = enc("idempotencyKey=$idempotencyKey")
        val timeMin = OffsetDateTime.now().minusDays(30).toString()
        val url = eventsUrl +
                "?singleEvents=true&orderBy=startTime&maxResults=5&timeMin=${enc(timeMin)}" +
                "&privateExtendedProperty=$appFilter&privateExtendedProperty=$keyFilter"

        val req = Request.Builder().url(url)
            .header("Authorization", authHeader(accessToken)).get().build()

        http.newCall(req).execute().use { res ->
            val s = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw IllegalArgumentException("Calendar LIST(IDEMPOTENCY) HTTP ${res.code}: $s")
            val root = JSONObject(s)
            val items = root.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val priv = item.optJSONObject("extendedProperties")?.optJSONObject("private") ?: JSONObject()
                val status = priv.optString("taskStatus", "open")
                if (status == "open") {
                    return item.getString("id")
                }
            }
        }

        // Reached when there are no items or none is open, which lets create post a new event.
        return null
    }

    /**
     * Key is normalized title plus trimmed start, joined by '|'. For example "  Zażółć Gęślą! " at
     * "2024-01-01T10:00:00Z" gives "zazo c gesla|2024-01-01T10:00:00Z". Only marks are stripped, so
     * 'ł' is not a mark, does not decompose and becomes a space, which the whitespace step keeps
     * as one.
     */
    private fun buildIdempotencyKey(c: TaskCommand): String {
        val normalizedTitle = normalizeForIdempotency(c.title)
        // The start is only trimmed, so "2024-01-01T10:00:00Z" and "2024-01-01T10:00:00+00:00"
        // give different keys for the same instant.
        val normalizedStart = c.startIso.trim()
        return "$normalizedTitle|$normalizedStart"
    }

    private fun normalizeForIdempotency(value: String): String {
        // Locale.ROOT keeps the lowercasing the same on any default locale.
        val lower = value.lowercase(Locale.ROOT)
        // NFD splits accented letters into a base letter plus combining marks, and \p{M}+ then
        // removes those marks.
        val withoutDiacritics = Normalizer.normalize(lower.trim(), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        return withoutDiacritics
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

}
