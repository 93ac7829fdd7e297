/*
 * Asks the calendar API to delete DONE tasks, reports the returned count in status, then reloads
 * the task list through refresh.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteDoneTasks(
        scope: CoroutineScope,
        token: MutableState<String>,
        status: MutableState<String>,
        tasks: MutableState<List<CalendarTask>>,
        isDeletingDone: MutableState<Boolean>
) {
    try {
        // Only the network call runs on Dispatchers.IO; the state writes after it run in the
        // caller's context.
        val count = withContext(Dispatchers.IO) {
            CalendarApi().deleteAllDone(token.value)
        }

        status.value = "Usunięto trwale DONE: $count"
        // Skipped when the delete throws, so a failed delete leaves the list as it was.
        refresh(scope, token, tasks, status)
    } catch (e: Exception) {
        status.value = "Błąd DELETE DONE: ${e.message}"
    } finally {
        // Cleared in finally so the busy state ends on success or error.
        isDeletingDone.value = false
    }
}
