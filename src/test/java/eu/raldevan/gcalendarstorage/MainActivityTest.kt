/*
 * Drives the screen through its visible labels and buttons against an in-memory CalendarStub
 * server. Each test checks both the status text and the events the stub holds, and some tests
 * change stored events directly to set up a case.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import stubs.CalendarStub

/**
 * Each job driven through the screen as main() builds it, against the calendar stand-in, whose page
 * size is 2 so that every listing is paged.
 */
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()
    private val stub = CalendarStub(pageSize = 2)

    @Before
    fun start() {
        // The property is set before setContent so that calls made from the screen reach this
        // test's stub.
        System.setProperty("calendar.events.url", stub.url)
        compose.setContent { MaterialTheme { MainActivity().Content() } }
        type("Token dostępu", "token")
    }

    @After
    fun stop() = stub.stop()

    @Test
    fun addsTaskOnceForSameTitleAndStartUnlessDone() {
        type("Tytuł", "Zadanie testowe")
        type("Start", START)
        type("Koniec", END)
        type("Priorytet", "high")
        click("Dodaj zadanie")
        waitForStatus("Dodano zadanie: Zadanie testowe · Otwarte zadania: 1")
        val event = stub.events.values.single()
        assertEquals(
                mapOf("app" to "GCalendarStorage", "priority" to "high", "taskStatus" to "open",
                        "idempotencyKey" to "zadanie testowe|$START"),
                private(event).toMap()
        )
        shown("Zadanie testowe")
        shown("Priorytet: high")

        // Only the title changes, while start, end and priority keep their earlier values. The
        // test then expects no second event to be stored.
        type("Tytuł", "ZADANIE TĘSTOWE")
        click("Dodaj zadanie")
        waitForStatus("ZADANIE TĘSTOWE · Otwarte zadania: 1")
        assertEquals(1, stub.events.size)

        // event is the very object the stub stores, so this put marks it done without any HTTP
        // call. After that, the same key may be added again.
        private(event).put("taskStatus", "done")
        type("Tytuł", "zadanie Testowe")
        click("Dodaj zadanie")
        waitForStatus("zadanie Testowe · Otwarte zadania: 1")
        assertEquals(2, stub.events.size)
    }

    @Test
    fun listsOpenTasksFromEveryPage() {
        // Four events at page size 2 span two pages. The event without a taskStatus tag is
        // expected to be listed, and the done one is not.
        seed("Otwarte A", "taskStatus" to "open")
        seed("Bez statusu")
        seed("Zrobione", "taskStatus" to "done")
        seed("Otwarte B", "taskStatus" to "open")
        click("Odśwież")
        waitForStatus("Otwarte zadania: 3")
        listOf("Otwarte A", "Bez statusu", "Otwarte B").forEach { shown(it) }
        compose.onNodeWithText("Zrobione").assertDoesNotExist()
    }

    @Test
    fun marksTaskDoneKeepingItsTags() {
        val id = seed("Do zrobienia", "priority" to "low", "taskStatus" to "open", "idempotencyKey" to "k").getString("id")
        click("Odśwież")
        waitForStatus("Otwarte zadania: 1")
        click("Usuń DONE z kalendarza")
        waitForStatus("Oznaczono DONE: Do zrobienia · Otwarte zadania: 0")
        compose.onNodeWithText("Do zrobienia").assertDoesNotExist()
        assertEquals(
                mapOf("app" to "GCalendarStorage", "priority" to "low", "taskStatus" to "done", "idempotencyKey" to "k"),
                private(stub.events.getValue(id)).toMap()
        )
    }

    @Test
    fun deletesAllDoneAcrossPages() {
        // Five done events take three pages of 2. The last check expects the bulk button to be
        // enabled again afterwards.
        repeat(5) { seed("Zrobione $it", "taskStatus" to "done") }
        seed("Otwarte", "taskStatus" to "open")
        click("Usuń wszystkie DONE trwale z kalendarza")
        waitForStatus("Usunięto trwale DONE: 5 · Otwarte zadania: 1")
        assertEquals(listOf("Otwarte"), stub.events.values.map { it.getString("summary") })
        shown("Otwarte")
        compose.onNodeWithText("Usuń wszystkie DONE trwale z kalendarza").assertIsEnabled()
    }

    @Test
    fun errorsReachStatusAndKeepList() {
        seed("Stare", "taskStatus" to "open")
        click("Odśwież")
        waitForStatus("Otwarte zadania: 1")

        // An empty token makes the stub answer 401, and the earlier list must stay shown.
        type("Token dostępu", "")
        click("Odśwież")
        waitForStatus("Błąd odświeżania: Calendar LIST HTTP 401")
        shown("Stare")

        type("Token dostępu", "token")
        type("Tytuł", "Nowe")
        // The stub rejects a start that is not an RFC 3339 date-time with 400, so nothing is
        // stored.
        type("Start", "jutro")
        type("Koniec", END)
        click("Dodaj zadanie")
        waitForStatus("Błąd dodawania: Calendar HTTP 400")
        shown("Stare")
        assertEquals(1, stub.events.size)
    }

    /**
     * Finds the field by its label and replaces all of its text, so "" clears it.
     */
    private fun type(label: String, text: String) =
            compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Matches a substring because the expected messages may sit inside a longer status line. It
     * waits up to 10 seconds.
     */
    private fun waitForStatus(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A text shown in the task list, scrolled to, and not a form field's value. */
    private fun shown(text: String) {
        // Excluding set-text nodes keeps a form field holding the same text from matching.
        // Scrolling composes list items not yet laid out.
        val card = hasText(text) and !hasSetTextAction()
        compose.onNode(hasScrollAction()).performScrollToNode(card)
        compose.onNode(card).assertExists()
    }

    /**
     * Tags are merged after the app tag, so a tag named app would replace it. The returned object
     * carries the new id.
     */
    private fun seed(title: String, vararg tags: Pair<String, String>) = stub.add(
            JSONObject().put("summary", title)
                    .put("start", JSONObject().put("dateTime", START))
                    .put("end", JSONObject().put("dateTime", END))
                    .put("extendedProperties", JSONObject().put("private", JSONObject(mapOf("app" to "GCalendarStorage") + tags)))
    )

    private fun private(event: JSONObject) = event.getJSONObject("extendedProperties").getJSONObject("private")

    private companion object {
        const val START = "2099-01-01T10:00:00Z"
        const val END = "2099-01-01T11:00:00Z"
    }
}
