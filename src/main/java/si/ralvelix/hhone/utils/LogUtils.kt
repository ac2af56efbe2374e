package si.ralvelix.hhone.utils

/**
 * Creates a nested tag by appending [childTag] to [parentTag]
 *
 * @param parentTag Parent tag
 * @param childTag Child tag
 * @return Appended tag: <parent tag> - <child tag>
 */
fun appendTag(parentTag: String, childTag: String): String {
    // Tags nest by repetition, e.g. appendTag(appendTag("A", "b"), "c") yields "A - b - c", the
    // same separator buildLog uses.
    return "$parentTag - $childTag"
}

/**
 * Composes a log message with [tag] as prefix:
 *  <tag> - <message>
 *
 * @param tag Message tag
 * @param message Actual log message
 * @return Log message: <tag> - <message>
 */
fun buildLog(tag: String, message: String): String {
    return "$tag - $message"
}
