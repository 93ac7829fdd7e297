/*
 * Renders the label for the delete-all-DONE row, showing a progress text while the shared
 * isDeletingDone flag is true.
 */
package eu.raldevan.gcalendarstorage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DeleteDoneLabel(private val isDeletingDone: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // Reading the flag here makes the label recompose whenever it flips.
        Text(
                if (isDeletingDone.value) {
                    "Usuwanie DONE…"
                } else {
                    "Usuń wszystkie DONE trwale z kalendarza"
                }
        )
    }
}
