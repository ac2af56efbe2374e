/*
 * Thrown when a released resource is used. Its constructors only pass the message, the cause and
 * the suppression and stack-trace flags on to Exception.
 */
package si.ralvelix.hhone.concurrent

/**
 * @see Releasable
 */
class ReleasedException : Exception {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)
}
