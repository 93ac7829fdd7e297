package eu.raldevan.gcalendarstorage

/**
 * Content-type function that returns null for every input, whatever its value.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
