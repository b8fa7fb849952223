/*
 * Runs a B2B payment-gateway step. onCreate picks a V1 or V2 view model from the intent's flow
 * extra, then either starts the PG API call or replays a response already supplied or saved. The
 * view model's viewState and progressVisible live data drive the screen. An ApiResponse state goes
 * to handleApiResponse, which opens a UPI app through upiResultLauncher, shows a WebFragment for
 * an accepted URL, or finishes with an error code. Finish states come from the UPI result
 * callback, logMessage or the collect branch, and end in finishWithResult. deeplinkLaunched and
 * the response string survive recreation through the saved-instance bundle.
 */
package com.valdano.intent.sdk.ui.b2bPg

import raldario.WebPaymentActivity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import app.network.NetworkException
import events.base.FailureInfo
import events.base.IntentResponse
import events.base.NetworkErrorEvent
import flow.FlowTypes
import logging.Logger
import payment.B2bPgBaseViewModel
import payment.B2bPgV1ViewModel
import payment.B2bPgV2ViewModel
import payment.device.ServiceRegistry
import payment.device.UrlValidator
import plugin.ObjectFactory
import sdk.web.WebFragment
import state.B2bPgApiResponse
import state.B2bPgViewState

class B2bPgActivity : WebPaymentActivity() {

    /**
     * Assigned in onCreate from the flow extra; the methods that read it assume onCreate has
     * already set it.
     */
    lateinit var viewModel: B2bPgBaseViewModel

    /**
     * True once upiResultLauncher has been launched. It is restored from deeplink_launched on
     * recreation, so a replayed OpenApp response returns early instead of opening the app again.
     */
    var deeplinkLaunched: Boolean = false

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started; results arrive in handleUpiResult.
     */
    val upiResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::handleUpiResult)


    /**
     * Turns the UPI app's return into a Finish state. RESULT_CANCELED counts as a user
     * cancellation, and the response is the parsed IntentResponse text or, if nothing parsed, the
     * message of a FAILED failure from the object factory. For any other result code the response
     * is the parsed text or null. The Finish reaches handleViewState through the viewState
     * observer.
     */
    private fun handleUpiResult(activityResult: ActivityResult) {
        val resultCode = activityResult.resultCode
        val intentData = activityResult.data
        val isUserCancelled = resultCode == RESULT_CANCELED
        val upiResponse = IntentResponse.fromIntent(intentData)
        val response = if (isUserCancelled) {
            upiResponse?.toString() ?: viewModel.objectFactory.createFailure("FAILED")?.message
        } else {
            upiResponse?.toString()
        }
        val tags = mapOf(
            "response" to response,
            "isUserCancelled" to isUserCancelled,
            "targetPackageName" to viewModel.targetPackageName,
        )
        sendEvent(
            "B2B_PG_UPI_APP_RETURNED_RESULT",
            tags,
        )
        viewModel.viewState.value = B2bPgViewState.Finish(response, isUserCancelled, null)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (intent?.getStringExtra("KEY_B2B_PG_FLOW"))?.let {
            Logger.info("PgActivity", "init pg vm of flow $it")
            val flow = FlowTypes.fromName(it)
            val payPageContext = intent.extras
            // The check keeps a view model that is already assigned; ViewModelProvider itself
            // hands back the same instance for this activity across configuration changes.
            if (!this::viewModel.isInitialized) {
                viewModel = when (flow) {
                    FlowTypes.V2 -> ViewModelProvider(this, B2bPgV2ViewModel.Factory(objectFactory,payPageContext))[B2bPgV2ViewModel::class.java]
                    FlowTypes.V1 -> {
                        ViewModelProvider(this, B2bPgV1ViewModel.Factory(objectFactory,payPageContext))[B2bPgV1ViewModel::class.java]
                    }
                }
            }
        } ?: run {
            // Without the flow extra no view model exists, so the activity finishes with an error
            // and returns before anything reads viewModel.
            Logger.debug("PgActivity", "KEY_B2B_PG_FLOW key not found in intent extras")
            finishWithError("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM")
            return
        }

        // A saved response from a recreated activity takes precedence over the intent extra. A
        // missing saved key falls back to the extra's value, which is passed as the default.
        var b2bPgResponse = intent.getStringExtra("B2B_PG_Response")
        savedInstanceState?.let {
            deeplinkLaunched = it.getBoolean("deeplink_launched", false)
            b2bPgResponse = it.getString("B2B_PG_Response", b2bPgResponse)
        }

        with(viewModel) {
            progressVisible.postValue(true)
            response = b2bPgResponse
            // Example: no extra and no saved state gives a null response, so the API is called; a
            // non-blank response is handed to handleApiResponse instead of calling the API again.
            if (b2bPgResponse.isNullOrBlank()) {
                Logger.info("PgBaseVm", "starting PG API call")
                startPgApiCall()
            } else {
                Logger.info("PgBaseVm", "PAY API response detected, not making API call")
                handleApiResponse(b2bPgResponse)
            }
        }

        // Observers are attached after the work has started; live data delivers its latest value
        // once the activity is started, so a state set earlier is still seen.
        viewModel.viewState.observe(this, ::handleViewState)
        viewModel.progressVisible.observe(this, ::setProgressVisible)
    }

    /**
     * A blank or null response is not stored, so a recreated activity falls back to the intent
     * extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deeplink_launched", deeplinkLaunched)
        viewModel.response?.let {
            if (it.isNotBlank())
                outState.putString("B2B_PG_Response", it)
        }
    }

    /**
     * Parses the message as a failure event. A statusCode of USER_CANCEL becomes a cancelled
     * Finish carrying the factory's USER_CANCEL message. Any other code, or a message that does
     * not parse, finishes uncancelled with the raw message. postValue allows calls from any
     * thread.
     */
    override fun logMessage(message: String?) {
        val failureEvent = FailureInfo.parse(message, viewModel.objectFactory, NetworkErrorEvent::class.java)
        val finish = failureEvent?.get<String>("statusCode")?.let {
            // the status code is compared with "USER_CANCEL"
            if (it == "USER_CANCEL")
                B2bPgViewState.Finish(viewModel.objectFactory.createFailure("USER_CANCEL")?.message, true, null)
            else B2bPgViewState.Finish(message, false, null)
        } ?: B2bPgViewState.Finish(message, false, null)

        viewModel.viewState.postValue( finish )

        val eventName = "B2B_PG_WEB_VIEW_RESULT"
        val tags = mapOf(
            "webViewResult" to message,
        )
        sendEvent(
            eventName,
            tags,
        )
    }

    /**
     * Finishes with RESULT_CANCELED, with the error code under key_error_code and the detail under
     * key_error_result only when a detail is given.
     */
    fun finishWithError(errorMessage: String, loggingMessage: String? = null) =
        finishWithResult(
            RESULT_CANCELED,
            Intent().apply {
                putExtra("key_error_code", errorMessage)
                loggingMessage?.let { putExtra("key_error_result", it) }
            },
        )

    /**
     * Every exit path ends here. The result is set before finish() so that the caller receives it.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        val eventName = "B2B_PG_MERCHANT_RESULT_SENT"
        val tags = mapOf(
            "resultCode"  to (resultCode.toString() ),
            "intentExtras" to (intent.extras?.toString() ?: "")
        )
        sendEvent(
            eventName,
            tags,
        )
        setResult(resultCode, intent)
        finish()
    }

    // Events cannot be delivered without an initialized SDK; the failure is only logged.
    private fun sendEvent(eventName: String, tags: Map<String, Any?>? = null) {
        try {
            throw NetworkException("Acme SDK is not initialized, have you called PhonePeKt.init(...) method before?")
        } catch (e: Exception) {
            Logger.debug("EventDebug", "error in send event")
        }
    }

    /**
     * An ApiResponse is re-dispatched to handleApiResponse. A Finish puts its message under
     * key_txn_result and merges any bundle. RESULT_CANCELED is used only when cancelled is exactly
     * true, so a null flag yields RESULT_OK. Other states are ignored.
     */
    private fun handleViewState(viewState: B2bPgViewState) {
        when (viewState) {
            is B2bPgViewState.ApiResponse -> handleApiResponse(viewState.response)

            is B2bPgViewState.Finish -> {
                val intent = Intent().apply {
                    putExtra("key_txn_result", viewState.message)
                    viewState.bundle?.let { putExtras(it) }
                }
                Logger.info("PgActivity", "exiting, was cancelled = ${viewState.cancelled}, key_txn_result = ${viewState.message}")
                if (viewState.cancelled == true) finishWithResult(RESULT_CANCELED, intent) else finishWithResult(RESULT_OK, intent)
            }

            else -> {}
        }
    }

    private fun handleApiResponse(response: B2bPgApiResponse) {
        Logger.info("PgActivity", "handling api response: $response")
        when (response) {
            // Collect needs no app or page and finishes at once with the message OK.
            B2bPgApiResponse.Collect -> {
                sendEvent("B2B_PG_HANDLE_COLLECT")
                viewModel.viewState.value = B2bPgViewState.Finish("OK", false, null)
            }
            is B2bPgApiResponse.Error -> finishWithError("ERROR_B2B_API_RETURNED_ERROR", response.message)
            is B2bPgApiResponse.ParseError -> finishWithError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", response.message)
            is B2bPgApiResponse.OpenApp -> {
                val deeplink: Uri? = Uri.parse(response.uri)

                if (response.packageName.isNullOrBlank()) {
                    viewModel.logAppError(deeplink?.toString(), response.packageName, "TARGET_APP_PACKAGE_NAME_NULL")
                    Logger.info("PgActivity", "Target app package name is null")
                    finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                } else if (deeplinkLaunched) {
                    Logger.info("PgActivity", "app intent was already launched")
                    return
                }

                // Restricting the view intent to the named package means only that app may handle
                // it. A null from resolveActivity ends the flow with an app-not-found error.
                val intent = Intent(Intent.ACTION_VIEW, deeplink).setPackage(response.packageName)
                // While the activity is finishing, nothing is launched and no error is reported.
                if (!isFinishing) {
                    if (intent.resolveActivity(packageManager) != null) {
                        val eventName = "B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS"
                        val tags = mapOf(
                            "intentUri"  to (deeplink?.toString()),
                            "targetPackageName"  to response.packageName,
                            "merchantAppId" to (ObjectFactory.context?.packageName ?: ""),
                        )
                        sendEvent(
                            eventName,
                            tags,
                        )
                        Logger.info("PgActivity", "starting app ${response.packageName}")
                        upiResultLauncher.launch(intent)
                        // Set after the launch so that a later replay of the same response hits
                        // the early return above.
                        deeplinkLaunched = true
                    } else {
                        Logger.info("PgActivity", "${response.packageName} cannot resolve intent")
                        viewModel.logAppError(deeplink?.toString(), response.packageName, "INTENT_RESOLVE_ACTIVITY_NULL")
                        finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
                    }
                } else {
                    Logger.info("PgActivity", "activity is finishing, cannot launch intent")
                }
            }

            is B2bPgApiResponse.OpenWebView -> {
                val url = response.url
                val payPageContext = response.payPageContext
                val eventName = "B2B_PG_WEBVIEW_OPENING_STARTED"
                val tags = mapOf(
                    "url"  to (url),
                    "merchantAppId" to (ObjectFactory.context?.packageName ?: ""),
                )
                sendEvent(
                    eventName,
                    tags,
                )
                // The URL must be non-blank and accepted by UrlValidator; otherwise the flow
                // finishes with the URL as the error detail.
                if (url.isNotBlank() && UrlValidator.isTrustedUrl(url)) {
                    Logger.info("PgActivity", "opening in wv")
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // The pay-page context is cached in the object factory only when the registry
                    // does not already report it as registered.
                    if (!ServiceRegistry.isRegistered(payPageContext, "ObjectFactory", "payPageContext")) {
                        ObjectFactory.cache.objects.put("payPageContext", payPageContext)
                    }
                    // Replaces the core container's content with a WebFragment that carries the
                    // URL and this activity's object factory.
                    supportFragmentManager.beginTransaction().replace(
                        findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id,
                        WebFragment().apply {
                            arguments = Bundle().apply {
                                putString("URL", url)
                                putParcelable("data_factory", this@B2bPgActivity.objectFactory)
                            }
                        },
                    ).commit()
                } else finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
            }

            else -> Unit
        }
    }

    private fun setProgressVisible(isVisible: Boolean?) {
        // A null value from the live data is ignored, leaving the bar as it is.
        isVisible?.let {
            findViewById<View>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        }
    }
}
