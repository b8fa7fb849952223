package payment

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import plugin.ObjectFactory
import sdkresult.SdkResult
import state.B2bPgApiResponse
import state.B2bPgViewState

/**
 * The payment screen's state: gets a PG response (given, or by the flow's own call) and turns it
 * into what the screen does next.
 */
abstract class B2bPgBaseViewModel(val objectFactory: ObjectFactory, payPageContext: Bundle?) : ViewModel() {

    /** The pay API's parameters, from the launch extras KEY_TOKEN, KEY_PAYMENT_TYPE and KEY_REQUEST. */
    val paymentParams = PaymentParams(
        payPageContext?.getString("KEY_TOKEN"),
        payPageContext?.getString("KEY_PAYMENT_TYPE"),
        payPageContext?.getString("KEY_REQUEST"),
    )
    var targetPackageName: String? = null
    val viewState = MutableLiveData<B2bPgViewState>()
    val progressVisible = MutableLiveData<Boolean>()

    /** The PG response being handled, kept across recreation. */
    var response: String? = null

    /** Gets the PG response when none was given, then hands it to handleApiResponse. */
    abstract fun startPgApiCall()

    /** Reads a PG response; any thread. */
    fun handleApiResponse(rawResponse: String) {
        response = rawResponse
        val apiResponse = try {
            parse(rawResponse)
        } catch (e: JSONException) {
            B2bPgApiResponse.ParseError(rawResponse)
        }
        if (apiResponse is B2bPgApiResponse.OpenApp) targetPackageName = apiResponse.packageName
        progressVisible.postValue(false)
        viewState.postValue(B2bPgViewState.ApiResponse(apiResponse))
    }

    fun logAppError(uri: String?, packageName: String?, reason: String) {
        Logger.error("PgBaseVm", "cannot open app $packageName for $uri: $reason")
    }

    /**
     * {"success": true, "data": {"action": "OPEN_WEB_VIEW", "url": .., "flowId": ..}}, with action
     * OPEN_APP (intentUrl, packageName) or COLLECT; {"success": false, "message": ..} is an error.
     */
    private fun parse(rawResponse: String): B2bPgApiResponse {
        val json = JSONObject(rawResponse)
        if (!json.getBoolean("success")) return B2bPgApiResponse.Error(json.optString("message"))
        val data = json.getJSONObject("data")
        return when (data.getString("action")) {
            "COLLECT" -> B2bPgApiResponse.Collect
            "OPEN_APP" -> B2bPgApiResponse.OpenApp(data.getString("intentUrl"), data.optString("packageName"))
            "OPEN_WEB_VIEW" -> B2bPgApiResponse.OpenWebView(
                data.getString("url"),
                SdkResult().apply { flowId = data.optString("flowId") },
            )
            else -> B2bPgApiResponse.ParseError(rawResponse)
        }
    }

    class PaymentParams(val token: String?, val paymentType: String?, val json: String?)
}
