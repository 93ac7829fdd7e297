/*
 * Lays out one task card with the title, a tinted details panel and a delete button. The
 * constructor holds the task and the shared token, status and task-list state. These states are
 * not read here; they are only passed on to the delete action. The details panel reuses the card
 * color at 22% opacity.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

class TaskCardContent(
        private val task: CalendarTask,
        private val cardColor: Color,
        private val scope: CoroutineScope,
        private val activity: MainActivity,
        private val token: MutableState<String>,
        private val status: MutableState<String>,
        private val tasks: MutableState<List<CalendarTask>>
) {
    @Composable
    fun ColumnScope.Content() {
        // Uses 12 dp padding and 4 dp gaps between the title, details and button.
        Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(task.title, style = MaterialTheme.typography.titleMedium)

            Surface(
                    shape = MaterialTheme.shapes.small,
                    color = cardColor.copy(alpha = 0.22f)
            ) {
                TaskDetails(activity = activity, task = task)
            }

            Button(
                    onClick = remember(scope, task) {
                        DeleteTaskAction(
                                scope = scope,
                                task = task,
                                token = token,
                                status = status,
                                tasks = tasks
                        )
                    }
            ) {
                Text("Usuń DONE z kalendarza")
            }
        }
    }
}
