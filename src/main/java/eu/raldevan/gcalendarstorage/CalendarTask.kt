package eu.raldevan.gcalendarstorage

/* ---------- Modele ---------- */
data class CalendarTask(
    val id: String,
    val title: String,
    val start: String,     // ISO string (dateTime lub date)
    val priority: String,
    val status: String
)

data class TaskCommand(
    val title: String,
    val description: String,
    val startIso: String,      // RFC 3339 dateTime
    val endIso: String,        // RFC 3339 dateTime
    val priority: String
)
