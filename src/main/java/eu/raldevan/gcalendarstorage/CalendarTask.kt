package eu.raldevan.gcalendarstorage

/* ---------- Modele ---------- */
data class CalendarTask(
    val id: String,
    val title: String,
    val start: String,     // ISO string (dateTime lub date)
    val priority: String,
    val status: String
)
