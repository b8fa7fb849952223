package app.bridge

import android.os.IBinder
import android.os.Parcel
import kotlinx.coroutines.CoroutineScope

/**
 * The job run on connect: sends the connection's request to the bound service as two strings
 * (name, payload) and hands the service's one-string answer to the connection.
 */
internal class IntentResults(
    private val connection: AppServiceConnection,
    private val service: IBinder?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeString(connection.method.name)
            data.writeString(connection.method.payload)
            service?.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
            connection.sendResponse(reply.readString() ?: "")
        } finally {
            data.recycle()
            reply.recycle()
        }
        connection.unbindService()
    }
}
