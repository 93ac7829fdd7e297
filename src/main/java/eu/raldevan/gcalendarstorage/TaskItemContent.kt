/*
 * Looks up the task at the given index, asks the activity for a priority accent color, and wraps
 * the task in a faintly tinted full-width card. The card body comes from a TaskCardContent built
 * with the same scope, activity and shared token, status and tasks states the caller holds.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Renders one task of the lazy task list as a card tinted with its priority color.
@Composable
internal fun LazyItemScope.TaskItemContent(
    items: List<CalendarTask>,
    index: Int,
    activity: MainActivity,
    scope: CoroutineScope,
    tokenState: MutableState<String>,
    statusState: MutableState<String>,
    tasksState: MutableState<List<CalendarTask>>
) {
    // The index must lie within items, or this lookup throws.
    val task = items[index]
    val accent = activity.priorityColor(task.priority, MaterialTheme.colorScheme)
    // The container uses the accent at 0.12 alpha, so the card shows only a light tint of the
    // priority color.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = accent.copy(alpha = 0.12f)
        )
    ) {
        // with makes the new TaskCardContent the receiver, so its Content() runs inside this
        // Card's content lambda.
        with(
            TaskCardContent(
                task = task,
                cardColor = accent,
                scope = scope,
                activity = activity,
                token = tokenState,
                status = statusState,
                tasks = tasksState
            )
        ) {
            Content()
        }
    }
}
