package app.bridge

import events.base.SdkContext
import org.json.JSONObject
import plugin.ObjectFactory

object ClassKey {
    /** Asks the payment app for the PG response, with this SDK's context. */
    @JvmStatic
    fun forClass(objectFactory: ObjectFactory): BridgeRequest = BridgeRequest(
        "getPgResponse",
        JSONObject().put("sdkContext", objectFactory.get(SdkContext::class.java).context()).toString()
    )
}
