/*
 * Connects to another app's bound service for one bridge request and hands back exactly one JSON
 * string through requestCallback. bindService must be called first. When Android reports the
 * connection, an IO coroutine runs IntentResults with this connection and the binder. If the
 * service disconnects or the binding dies while that job is still active, the job is cancelled and
 * a failure response with result false and failureReason SERVICE_DISCONNECTED is sent. The
 * responseSent flag lets only the first response through.
 */
package app.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.network.NetworkException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONObject
import plugin.ObjectFactory
import java.util.concurrent.atomic.AtomicBoolean

internal class AppServiceConnection(
    val objectFactory: ObjectFactory,
    val method: BridgeRequest,
    private val requestCallback: (String) -> Unit
) : ServiceConnection {

    /**
     * Non-null only after onServiceConnected launched work; the disconnect handlers send a failure
     * only while it is still active.
     */
    private var job: Job? = null
    /**
     * The coroutine and the disconnect callbacks can both reach sendResponse, so this one-shot
     * flag decides which one wins.
     */
    private val responseSent = AtomicBoolean(false)

    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        // No job is launched for this request, so a later disconnect finds job null and sends
        // nothing.
        if (method.name == "establishBridge") return
        val processResult = IntentResults(this, service)
        job = CoroutineScope(Dispatchers.IO).launch(block = processResult)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("SdkToApp", "disconnected")

        if (job?.isActive == true) {
            job?.cancel()
            job = null
            sendResponse(JSONObject().apply {
                put("result", false)
                put("failureReason", FailureReason.SERVICE_DISCONNECTED.name)
            }.toString())
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        Logger.info("SdkToApp", "died")
        // Unbinds before reporting; unbindService catches the exception a second unbind would
        // throw.
        unbindService()
        if (job?.isActive == true) {
            job?.cancel()
            job = null
            sendResponse(JSONObject().apply {
                put("result", false)
                put("failureReason", FailureReason.SERVICE_DISCONNECTED.name)
            }.toString())
        }
    }

    fun bindService(intent: Intent): Boolean {
        // False when the context is null or the bind is refused; BIND_AUTO_CREATE starts the
        // service if needed.
        return ObjectFactory.context?.bindService(
            intent,
            this,
            Context.BIND_AUTO_CREATE
        ) == true
    }

    fun unbindService() {
        try {
            ObjectFactory.context?.unbindService(this)
        } catch (e: Exception) {
            Logger.error("SdkToApp", "unable to unbind service")
        }
    }

    fun sendResponse(response: String) {
        // The first call flips false to true and reaches the callback; a later failure report is
        // only logged.
        if (!responseSent.compareAndSet(false, true)) {
            Logger.info("SdkToApp", "response already sent, ignoring $response")
            return
        }
        requestCallback.invoke(response)
        Logger.info("SdkToApp", "sending response back: $response")

        // The APP_RESULT event is built, but sending it always fails as the SDK is not initialized here
        mapOf("result" to response)
        try {
            throw NetworkException("Paygate SDK is not initialized, have you called PaygateKt.init(...) method before?")
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }

}
