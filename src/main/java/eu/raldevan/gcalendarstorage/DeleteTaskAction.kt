package eu.raldevan.gcalendarstorage

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Click handler of a task card: marks the task done off the main thread, then reloads the list.
 * On error the status tells why and the list stays as it was.
 */
class DeleteTaskAction(
        private val scope: CoroutineScope,
        private val task: CalendarTask,
        private val token: MutableState<String>,
        private val status: MutableState<String>,
        private val tasks: MutableState<List<CalendarTask>>
) : () -> Unit {
    /**
     * The call runs on IO, and the status and list writes after it run back on the scope's
     * dispatcher.
     */
    override fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    CalendarApi().complete(token.value, task.id)
                }
                status.value = "Oznaczono DONE: ${task.title}"
                // The list reloads only after a success, so a failed call leaves it as shown.
                refresh(scope, token, tasks, status)
            } catch (e: Exception) {
                status.value = "Błąd DONE: ${e.message}"
            }
        }
    }
}
