package payment.device

import app.network.NetworkException
import logging.Logger

internal object EventSender {

    /**
     * A null data is sent as an empty string. The thrown exception is always caught, so callers
     * never see it.
     */
    @JvmStatic
    fun sendIntentResponse(result: String, data: String?) {
        // The BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED event is built, but sending it always fails as the SDK is not initialized here
        mapOf("result" to result, "response" to (data ?: ""))
        try {
            throw NetworkException("Paygate SDK is not initialized, have you called PaygateKt.init(...) method before?")
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }
}
