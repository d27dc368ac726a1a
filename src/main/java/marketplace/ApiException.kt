package marketplace

/** A refused request, with the HTTP-like status the caller answers with. */
class ApiException(val statusCode: Int, message: String) : RuntimeException(message)
