package eu.raldevan.gcalendarstorage

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the token at call time, so the latest stored value is used.
 */
private suspend fun refreshTasks(tokenState: MutableState<String>): List<CalendarTask> =
    CalendarApi().listOpen(tokenState.value)

/**
 * Loads the open tasks off the main thread into tasks. The count is added to the report that the
 * status holds at call time, so an action's report stays readable; on error the old list stays.
 */
fun refresh(
        scope: CoroutineScope,
        token: MutableState<String>,
        tasks: MutableState<List<CalendarTask>>,
        status: MutableState<String>
) {
    val report = status.value
    scope.launch {
        try {
            val list = withContext(Dispatchers.IO) { refreshTasks(token) }
            tasks.value = list
            status.value = listOf(report, "Otwarte zadania: ${list.size}")
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
        } catch (e: Exception) {
            status.value = "Błąd odświeżania: ${e.message}"
        }
    }
}
