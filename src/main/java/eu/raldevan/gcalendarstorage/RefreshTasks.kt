package eu.raldevan.gcalendarstorage

import androidx.compose.runtime.MutableState

/**
 * Reads the token at call time, so the latest stored value is used.
 */
private suspend fun refreshTasks(tokenState: MutableState<String>): List<CalendarTask> =
    CalendarApi().listOpen(tokenState.value)
