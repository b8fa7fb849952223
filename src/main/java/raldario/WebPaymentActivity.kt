/*
 * Hosts a payment web page and sends the outcomes of native actions back into it as JavaScript
 * calls. onCreate must run first, because it loads the object factory and the view model that
 * every other method reads. logAction opens an external app with ACTION_VIEW and stores the page's
 * context and callback in webIntentData. When that app returns, handleActivityResult reports to
 * the stored callback and clears it. logEvent builds a javascript: URL with escaped arguments and
 * posts it through webViewModel.result, where observers run it; back presses go through a
 * confirmation dialog that posts Dismiss or BackPressed events.
 */
package raldario

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import bridge.Bridge
import app.network.NetworkException
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.models.WebIntentData
import conditions.CompositeCondition
import events.base.IntentResponse
import launch.LaunchResult
import logging.sink.EventSink
import events.WebEvent
import payment.device.EventSender
import payment.device.PaymentClient
import payment.device.ServiceRegistry
import plugin.ObjectFactory
import plugin.bindMerchantService
import sdk.bridge.ErrorResponse
import ui.viewmodel.ResultViewModel
import logging.Logger

/**
 * The EventSink overrides are final, so subclasses keep the same escaping, callback checks and
 * launch reporting.
 */
abstract class WebPaymentActivity : AppCompatActivity(), EventSink {

    /**
     * Its result LiveData carries every WebEvent this activity emits (Script, Dismiss,
     * BackPressed); it is assigned in onCreate.
     */
    lateinit var webViewModel: ResultViewModel
    /**
     * Read by logEvent, logTimedEvent and handleActivityResult, so calling any of them before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory

    /**
     * Registered as a property initializer so registration happens during construction;
     * registerForActivityResult fails if it is called once the activity is started.
     */
    val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            result -> handleActivityResult(result)
        }

    /**
     * Reports only when logAction has stored webIntentData. RESULT_CANCELED (0) is encoded as
     * RESULT_CANCELLED with a message, and any other code, e.g. RESULT_OK (-1) or
     * RESULT_FIRST_USER (1), is encoded as RESULT_OK with no message.
     */
    private fun handleActivityResult(result: ActivityResult) {
        Logger.debug(TAG, "result code from app: ${result.resultCode}")
        if (webIntentData != null) {
            val resultData = IntentResponse.fromIntent(result.data)
            val failure = objectFactory.createFailure("FAILED")
            var message = resultData?.toString()
            // Falls back to the failure message when the returned intent parses to null; the
            // message is used only on the cancelled path.
            if (message == null) {
                message = failure.message
            }
            var responseString: String?
            responseString = if (result.resultCode == RESULT_CANCELED) {
                ErrorResponse.encodeError(LaunchResult.RESULT_CANCELLED, message)
            } else {
                ErrorResponse.encodeError(LaunchResult.RESULT_OK, null)
            }
            // The null extras reach the page as the text 'null', because escapeJsString turns null
            // into that word.
            logEvent(
                webIntentData?.callback,
                extra1 = null,
                extra2 = null,
                webIntentData?.context,
                responseString
            )
            // Sending the event always fails here and is only logged
            try {
                val eventMapCopy = mapOf(
                    "request" to (responseString ?: ""),
                    "context" to (webIntentData?.context ?: ""),
                    "callback" to (webIntentData?.callback ?: "")
                )
                throw NetworkException("PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?")
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
            // Cleared so that a later result without a new logAction is not reported to the old
            // callback.
            webIntentData = null
        } else {
            try {
                throw NetworkException("PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?")
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)

        // A missing extra makes this cast throw, because null cannot be cast to the non-null
        // ObjectFactory type.
        objectFactory = intent.getParcelableExtra<Parcelable?>("data_factory") as ObjectFactory
        webViewModel = ViewModelProvider(this).get(ResultViewModel::class.java)

        // The application context is stored because it outlives this activity.
        ObjectFactory.context = applicationContext
        val plugin: MutableMap<String, Any> = objectFactory.get(ObjectFactory.Plugin::class.java)
        plugin["ObjectFactory"] = objectFactory
        ServiceRegistry.register(objectFactory)

    }

    final override fun logEvent(
        callback: String?,
        extra1: String?,
        extra2: String?,
        context: String?,
        data: String?
    ) {
        val paymentClient = objectFactory.get(PaymentClient::class.java)
        paymentClient.javaClass
        // The callback name is run as code, so only a plain JavaScript name is taken
        if (callback != null && !CALLBACK_NAME.matches(callback)) {
            Logger.error(TAG, "invalid callback name")
            return
        }
        val script = String.format(
            "javascript:%s('%s'  , '%s' , '%s' , '%s')",
            callback,
            escapeJsString(extra1),
            escapeJsString(extra2),
            escapeJsString(context),
            escapeJsString(data)
        )
        Logger.debug(TAG, "onBridgeCallBack: $script")
        // LiveData.postValue delivers on the main thread, and when several values are posted
        // before delivery, only the last one reaches observers.
        if (!isFinishing()) {
            webViewModel.result.postValue(WebEvent.Script(script))
        }
    }

    private fun escapeJsString(value: String?): String {
        if (value == null) return "null"
        val sb = StringBuilder(value.length)
        for (c in value) {
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' ||
                c < ' ' || c == '\u2028' || c == '\u2029'
            ) {
                // Lower-case hex with four digits is enough, because every escaped character is
                // below U+10000.
                sb.append(String.format("\\u%04x", c.code))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    final override fun logTimedEvent(
        context: String?,
        subEntityId: String,
        amount: Long,
        callback: String?
    ) {

        // The response from bindMerchantService goes to the page as the data argument, with the
        // caller's context and callback.
        bindMerchantService(objectFactory, Bridge.Timed(objectFactory, subEntityId, amount)) { response ->
            logEvent(
                callback,
                extra1 = null,
                extra2 = null,
                context,
                response
            )
        }
    }

    final override fun logAction(
        context: String?,
        intentUrl: String,
        targetPackageName: String?,
        callback: String?
    ) {
        Logger.info(TAG, "invoking app intent, url=$intentUrl")
        try {
            // Stored before any step that can fail, and left set on the failure paths; only
            // handleActivityResult clears it.
            webIntentData = WebIntentData(context, callback)
            val uri = Uri.parse(intentUrl)
            val requestUri = String.format("request activity start for result for uri = {%s}.", uri)
            Logger.debug(TAG, requestUri)
            val i = Intent(Intent.ACTION_VIEW, uri)
            // With no package given, any app that handles the URI can be chosen.
            if (!targetPackageName.isNullOrBlank()) {
                i.setPackage(targetPackageName)
            }
            // When the activity is finishing, nothing is launched and nothing is reported.
            if (!isFinishing()) {
                val startingIntentActivity =
                    String.format("starting activity for intent = {%s}.", i)
                Logger.debug(TAG, startingIntentActivity)
                if (i.resolveActivity(getPackageManager()) == null) {
                    Logger.info(TAG, "no pkg found to launch intent")
                    val responseString = "INTENT_RESOLVE_ACTIVITY_NULL"
                    EventSender.sendIntentResponse("FAILED", responseString)
                    // Failures put the encoded error in the second script argument and leave data
                    // as null. Success puts its code in data, so the page reads the two outcomes
                    // from different positions.
                    logEvent(
                        callback,
                        ErrorResponse.encodeError(
                            LaunchResult.APP_INTENT_LAUNCH_FAILED,
                            responseString
                        ),
                        null,
                        context,
                        null
                    )
                } else {
                    val responseString = ErrorResponse.encodeError(LaunchResult.APP_INTENT_LAUNCH_SUCCESS, null)
                    EventSender.sendIntentResponse("SUCCESS", responseString)
                    // The page hears of the launch before the app opens. The same callback gets a
                    // second call from handleActivityResult when the app returns.
                    logEvent(
                        callback,
                        extra1 = null,
                        extra2 = null,
                        context,
                        responseString
                    )
                    resultLauncher.launch(i)
                }
            }
        } catch (e: Exception) {
            Logger.info(TAG, "error in invokeAppIntent")
            EventSender.sendIntentResponse("FAILED", e.localizedMessage)
            logEvent(
                callback,
                ErrorResponse.encodeError(
                    LaunchResult.GENERIC_EXCEPTION,
                    e.localizedMessage
                ),
                null,
                context,
                null
            )
        }
    }

    /**
     * super.onBackPressed is never called, so only the dialog's Yes button finishes the activity.
     */
    final override fun onBackPressed() {
        webBridge.evaluate()
        val builder = AlertDialog.Builder(this)
        // Cancelling by tapping outside the dialog or pressing back posts Dismiss, the same as
        // choosing No.
        builder.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? -> onCancelDialog(dialog) })
        builder.setCancelable(true)
            .setMessage(getString(R.string.payment_cancel_confirmation))
            .setPositiveButton(
                getString(R.string.yes)
            ) { dialog: DialogInterface?, which: Int -> onBackConfirmed(dialog, which) }
            .setNegativeButton(
                getString(R.string.no)
            ) { dialog: DialogInterface, which: Int -> onBackDenied(dialog, which) }
            .show()
    }

    /**
     * Holds one pending launch; a second logAction before the result overwrites the first one's
     * context and callback.
     */
    var webIntentData :WebIntentData? = null
    private fun onCancelDialog(dialog: DialogInterface?) {
        webViewModel.result.postValue(WebEvent.Dismiss)
    }

    // User confirmed leaving the payment: notify the web view and finish
    private fun onBackConfirmed(dialog: DialogInterface?, which: Int) {
        Logger.debug(TAG, "BACK_PRESSED: YES")
        // BackPressed is posted before finish so observers can react to the user leaving.
        webViewModel.result.postValue(WebEvent.BackPressed)
        try {
            throw NetworkException("PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?")
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
        finish()
    }

    // User chose to stay: dismiss the dialog
    private fun onBackDenied(dialog: DialogInterface, which: Int) {
        Logger.debug(TAG, "BACK_PRESSED: NO")
        webViewModel.result.postValue(WebEvent.Dismiss)
        dialog.dismiss()
    }

    /**
     * Evaluated at the start of every back press, before the dialog is built.
     */
    val webBridge = CompositeCondition()
    companion object {
        const val TAG: String = "WebPaymentActivity"
        // Matches one or more identifiers joined by dots, such as window.bridge.onDone, each
        // starting with a letter, _ or $. Anything with parentheses, quotes or spaces is rejected.
        private val CALLBACK_NAME = Regex("""[A-Za-z_$][\w$]*(\.[A-Za-z_$][\w$]*)*""")
    }
}
