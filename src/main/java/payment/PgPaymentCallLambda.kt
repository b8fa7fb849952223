/*
 * Builds and sends the SDK pay request for a B2B PG view model. The stage stored under
 * "merchantSdkEnv" picks both the bearer prefix and the URL base path, and the payment type picks
 * checkout or payments. The payment JSON and the SDK context are wrapped in a click event, posted
 * through the factory's HTTP client, and its response is returned.
 */
package payment

import analytics.events.ClickEvent
import lorrelio.BuildStage
import events.base.SdkContext
import logging.Logger
import net.jalvovia.ApiResponse
import net.jalvovia.HttpClient
import net.jalvovia.OkHttpApiClient
import org.json.JSONObject
import payment.device.ApiUrlBuilder
import plugin.ObjectFactory

suspend fun B2bPgBaseViewModel.pgPaymentCall(): ApiResponse {
    val sdkContext: SdkContext = objectFactory.get(SdkContext::class.java)
    Logger.debug("APIHelperV2", "starting pg payment api call")
    val headers = mutableMapOf<String, String>()
    // A missing key falls back to RELEASE, which gets the plain "Bearer " prefix.
    val authStage = ObjectFactory.getByKey("merchantSdkEnv") as BuildStage? ?: BuildStage.RELEASE
    // the simulator environments use the O-Bearer prefix
    headers["Authorization"] = (if (authStage == BuildStage.SANDBOX || authStage == BuildStage.STAGE_SIMULATOR) "O-Bearer " else "Bearer ") + paymentParams.token

    val apiHandler: HttpClient = if ("release".equals("release", ignoreCase = true)) {
        objectFactory.get(OkHttpApiClient::class.java)
    } else objectFactory.get(OkHttpApiClient::class.java)

    // For example, PAY_PAGE in RELEASE builds the path "/checkout/v2/sdk/pay" under "/apis/pg";
    // any other type uses "/payments".
    val serviceType = if (paymentParams.paymentType == "PAY_PAGE") "/checkout" else "/payments"
    val stage = ObjectFactory.getByKey("merchantSdkEnv") as BuildStage? ?: BuildStage.RELEASE
    // every environment but RELEASE uses the B2B PG sub path
    val apiUrl = when {
        stage == BuildStage.SANDBOX || stage == BuildStage.STAGE || stage == BuildStage.STAGE_SIMULATOR -> ApiUrlBuilder.buildApiUrl(
            objectFactory,
            "/apis/b2b-pg",
            "$serviceType/v2/sdk/pay"
        )
        else -> ApiUrlBuilder.buildApiUrl(objectFactory, "/apis/pg", "$serviceType/v2/sdk/pay")
    }

    // Throws JSONException if paymentParams.json is not a JSON object, before any request is sent.
    val params = JSONObject(paymentParams.json)

    val clickEvent: ClickEvent = objectFactory.get(ClickEvent::class.java)
    // The body nests the parsed payment JSON under "paymentMode" and the SDK context beside it.
    clickEvent.put("paymentMode", params)
    clickEvent.put("sdkContext", sdkContext.context())
    val requestBody = clickEvent.toJsonString()

    return apiHandler.send(apiUrl, requestBody, headers, false)
}
