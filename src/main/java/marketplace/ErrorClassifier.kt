package marketplace

/** Turns a failure into the message shown for it. */
object ErrorClassifier {
    fun classify(error: Throwable): String =
        if (error is ApiException) error.message.orEmpty() else "Something went wrong. Try again."
}
