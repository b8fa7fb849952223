package net.jalvovia

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes a suspended send with the server's answer, whatever its status, or with the call's
 * failure.
 */
class ContinuationCallback(private val continuation: Continuation<ApiResponse>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val apiResponse = response.use { ApiResponse(it.code(), it.body()?.string()) }
        continuation.resume(apiResponse)
    }
}
