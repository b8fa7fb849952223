package net.jalvovia

/**
 * What the server answered: the HTTP status code and the body.
 */
class ApiResponse(val statusCode: Int, val body: String?) {
    val isSuccessful: Boolean
        get() = statusCode in 200..299
}
