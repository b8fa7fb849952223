package net.jalvovia

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Tells the listener of a failed call or a non-2xx status; a success needs no answer.
 */
class ResponseCallback(private val listener: ErrorListener) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener.onError(e.message ?: e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) listener.onErrorCode(it.request().url().toString(), it.code())
        }
    }
}
