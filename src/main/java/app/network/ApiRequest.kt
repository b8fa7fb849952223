/*
 * Parcelable holder for request data, URLs, payload and headers.
 */
package app.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class ApiRequest(
    val data: String?,
    val apiUrl: String?,
    val callbackUrl: String?,
    val payload: String?,
    val headers: Map<String, String>
) : Parcelable{
    /**
     * Lists every field except payload, each on its own line.
     */
    override fun toString(): String {
        return "data = $data \n apiUrl = $apiUrl \n callbackUrl = $callbackUrl \n headers = $headers"
    }
}
