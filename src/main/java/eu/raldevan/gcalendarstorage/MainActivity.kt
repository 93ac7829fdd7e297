/*
 * Builds the one desktop window and its Compose screen, keeping all UI state in remembered
 * MutableState values. The same state objects go to refresh, deleteDoneTasks and each task card,
 * so any of them can write the status line or replace the task list. Network calls run on
 * Dispatchers.IO inside coroutines from the composition's scope, and their results come back as
 * state writes that trigger recomposition.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen: token field (stand-in for sign-in), refresh, the form that creates a task, the bulk
 * delete of DONE tasks, a status line and the list of open tasks.
 */
class MainActivity {

    // Kolor priorytetu; "normal" (domyślny w listOpen) i każdy nieznany dostają kolor podstawowy.
    fun priorityColor(priority: String, colorScheme: ColorScheme): Color = when (priority) {
        "high" -> colorScheme.error
        "low" -> colorScheme.tertiary
        else -> colorScheme.primary
    }

    /**
     * Each remembered value lasts across recompositions. The form fields are never cleared after
     * an add, so their values carry over to the next click.
     */
    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        val token = remember { mutableStateOf("") }
        val status = remember { mutableStateOf("") }
        val tasks = remember { mutableStateOf(emptyList<CalendarTask>()) }
        // Set to true synchronously in the click handler, before the coroutine starts, so a second
        // click cannot start another bulk delete. Nothing in this file sets it back to false.
        val isDeletingDone = remember { mutableStateOf(false) }
        val title = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        val start = remember { mutableStateOf("") }
        val end = remember { mutableStateOf("") }
        val priority = remember { mutableStateOf("normal") }

        Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Token dostępu", token)
                // Status is emptied before this reload. The add and single-task paths instead
                // write their own message first and call refresh after it.
                Button(onClick = { status.value = ""; refresh(scope, token, tasks, status) }) {
                    Text("Odśwież")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Tytuł", title)
                Field("Opis", description)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Start", start)
                Field("Koniec", end)
                Field("Priorytet", priority)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The command is built from the field values at click time, so edits made while
                // the request runs do not change it. The status message and refresh follow only if
                // create returns without throwing.
                Button(onClick = {
                    val command = TaskCommand(title.value, description.value, start.value, end.value, priority.value)
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { CalendarApi().create(token.value, command) }
                            status.value = "Dodano zadanie: ${command.title}"
                            refresh(scope, token, tasks, status)
                        } catch (e: Exception) {
                            // Any exception from create ends here, and the shown list and the
                            // field values stay as they were.
                            status.value = "Błąd dodawania: ${e.message}"
                        }
                    }
                }) {
                    Text("Dodaj zadanie")
                }
                Button(
                        enabled = !isDeletingDone.value,
                        onClick = {
                            isDeletingDone.value = true
                            scope.launch { deleteDoneTasks(scope, token, status, tasks, isDeletingDone) }
                        }
                ) {
                    with(DeleteDoneLabel(isDeletingDone)) { Content() }
                }
            }
            Text(status.value)
            // Reading the list once means the item count, the id-based keys and every item's
            // content all come from the same list instance in this composition.
            val list = tasks.value
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                        list.size,
                        key = ItemKeyAt({ (it as CalendarTask).id }, list),
                        contentType = ItemContentTypeAt(NullContentType, list)
                ) { index ->
                    TaskItemContent(list, index, this@MainActivity, scope, token, status, tasks)
                }
            }
        }
    }

    @Composable
    private fun Field(label: String, value: MutableState<String>) {
        // Each keystroke is written straight into the caller's state, which is what Content reads
        // when a button is clicked.
        OutlinedTextField(value.value, { value.value = it }, label = { Text(label) }, singleLine = true)
    }
}

/**
 * Closing the window ends the whole application. MaterialTheme supplies the colour scheme that
 * priorityColor reads.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "GCalendarStorage") {
        MaterialTheme {
            MainActivity().Content()
        }
    }
}
