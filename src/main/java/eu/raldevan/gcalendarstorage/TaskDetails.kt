/*
 * Renders a task's start, priority and status as three padded text lines, and colours only the
 * priority line.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Detail panel of a task card: start, priority in its priority colour, and status.
 */
@Composable
fun TaskDetails(activity: MainActivity, task: CalendarTask) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text("Start: ${task.start}")
        // The colour comes from MainActivity.priorityColor with the current theme's scheme, so
        // "high" shows in the error colour.
        Text(
                "Priorytet: ${task.priority}",
                color = activity.priorityColor(task.priority, MaterialTheme.colorScheme)
        )
        Text("Status: ${task.status}")
    }
}
