/*
 * Robolectric tests of the JavaScript bridge that the payment web page calls. openPage starts
 * B2bPgActivity with an OPEN_WEB_VIEW response and keeps its WebView, and bridge takes the
 * NativeSDK interface object from that WebView. Bridge calls answer by evaluating a script such as
 * javascript:cb('a' , 'b' , 'c' , 'd'), sometimes later, so scriptAfter plants a marker, runs the
 * call and polls for a new script. args and decoded then pull out its quoted arguments and
 * Base64-decode them. tearDown empties ObjectFactory's shared cache.
 */
package sdk.web

import MerchantApp
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import plugin.ObjectFactory
import sdk.bridge.NativeBridge
import sdkresult.SdkResult
import testing.Phone
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WebPageJobsTest {
    private lateinit var activity: B2bPgActivity
    private lateinit var webView: WebView
    /**
     * A getter rather than a stored value, so it follows the new webView each time openPage runs
     * again.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("NativeSDK") as NativeBridge

    @After
    fun tearDown() = ObjectFactory.cache.objects.clear()

    private fun openPage() {
        activity = MerchantApp.start(mapOf(
            "KEY_B2B_PG_FLOW" to "V2",
            "B2B_PG_Response" to """{"success":true,"data":{"action":"OPEN_WEB_VIEW","url":"https://pay.paygate.example/p"}}""",
        )).get()
        MerchantApp.awaitOutcome(activity)
        webView = MerchantApp.webView(activity)!!
    }

    /** The script that the page gets after its call. */
    private fun scriptAfter(pageCall: () -> Unit): String {
        // The "none" marker replaces the last evaluated script, so a script left over from an
        // earlier call is not taken as this call's answer.
        webView.evaluateJavascript("none", null)
        pageCall()
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time
        // because answers can be posted from other threads. It returns "none" when nothing
        // arrives, which lets a test assert that no callback happened.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastEvaluatedJavascript.takeIf { it != "none" }?.let { return it }
            Thread.sleep(25)
        }
        return "none"
    }

    /** The four arguments of a callback script. */
    private fun args(script: String) = Regex("'([^']*)'").findAll(script).map { it.groupValues[1] }.toList()
    private fun decoded(arg: String) = JSONObject(String(Base64.getDecoder().decode(arg)))

    @Test
    fun transactionCompleteFinishesWithThePayload() {
        openPage()
        // USER_CANCEL ends cancelled with the createFailure message for that status, while SUCCESS
        // passes the whole payload through.
        bridge.onTransactionComplete("""{"statusCode":"USER_CANCEL"}""")
        assertEquals(
            "finished: RESULT_CANCELED key_txn_result=" + ObjectFactory().createFailure("USER_CANCEL").message,
            MerchantApp.awaitOutcome(activity),
        )
        openPage()
        bridge.onTransactionComplete("""{"statusCode":"SUCCESS","txnId":"T9"}""")
        assertEquals("""finished: RESULT_OK key_txn_result={"statusCode":"SUCCESS","txnId":"T9"}""", MerchantApp.awaitOutcome(activity))
    }

    @Test
    fun upiAppsReachThePageAsBase64Json() {
        openPage()
        // With no UPI app installed, the first two arguments are literal null, the third echoes
        // the request id, and the fourth is the Base64 app list.
        assertEquals("javascript:onApps('null'  , 'null' , 'req' , 'W10=')", scriptAfter { bridge.getAllUPIApps("req", "onApps") })
        Phone.installUpiApp("com.upi.app", "Pay App", 7)
        val apps = String(Base64.getDecoder().decode(args(scriptAfter { bridge.getAllUPIApps("req", "onApps") })[3]))
        // Each app is listed by package, label and version, and the version is given as a string.
        assertEquals("""[{"packageName":"com.upi.app","appName":"Pay App","appVersion":"7"}]""", apps)
        // A callback name that contains a space gets no script at all.
        assertEquals("none", scriptAfter { bridge.getAllUPIApps("req", "on Apps") })
    }

    @Test
    fun appIntentOpensTheAppAndTellsThePageEachStep() {
        Phone.installUpiApp("com.upi.app")
        openPage()
        val request = """{"intentUrl":"upi://pay?pa=m@x","targetPackageName":"com.upi.app"}"""
        // The test launches twice; a cancel is reported as "RESULT_CANCELLED", spelled with a
        // double L.
        for ((resultCode, expected) in listOf(Activity.RESULT_OK to "RESULT_OK", Activity.RESULT_CANCELED to "RESULT_CANCELLED")) {
            val launched = scriptAfter { bridge.invokeAppIntent("ctx", request, "onIntent") }
            // On success the first two arguments are null, the third echoes the context, and the
            // fourth holds the Base64 JSON status.
            assertEquals(listOf("null", "null", "ctx"), args(launched).take(3))
            assertEquals("APP_INTENT_LAUNCH_SUCCESS", decoded(args(launched)[3]).getString("code"))
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("com.upi.app", started.`package`)
            val returned = scriptAfter { shadowOf(activity).receiveResult(started, resultCode, null) }
            assertEquals(expected, decoded(args(returned)[3]).getString("code"))
        }

        // A launch failure is reported in the first argument instead of the fourth.
        val noApp = scriptAfter { bridge.invokeAppIntent("ctx", request.replace("com.upi.app", "com.absent.app"), "onIntent") }
        assertEquals("APP_INTENT_LAUNCH_FAILED", decoded(args(noApp)[0]).getString("code"))
        // Both non-JSON text and a request without intentUrl end as GENERIC_EXCEPTION.
        for (badRequest in listOf("not json", """{"targetPackageName":"com.upi.app"}""")) {
            val failed = scriptAfter { bridge.invokeAppIntent("ctx", badRequest, "onIntent") }
            assertEquals("GENERIC_EXCEPTION", decoded(args(failed)[0]).getString("code"))
        }
    }

    @Test
    fun oneClickPayCheckGetsThePaymentAppsRefusal() {
        openPage()
        val script = scriptAfter { bridge.isOneClickPayPossible("ctx", """{"subEntityId":"s1","amountToCheck":100}""", "onCheck") }
        assertEquals(
            "javascript:onCheck('null'  , 'null' , 'ctx' , '{\\u0022result\\u0022:false,\\u0022failureReason\\u0022:\\u0022SIGNATURE_MISMATCH\\u0022}')",
            script,
        )
    }

    @Test
    fun backPressAsksBeforeLeaving() {
        openPage()
        // Presses back and returns the dialog that appears, after checking that it shows the
        // cancel-confirmation text.
        fun confirmation(): AlertDialog {
            activity.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(R.string.payment_cancel_confirmation), dialog.findViewById<TextView>(android.R.id.message)!!.text)
            return dialog
        }
        val stay = confirmation()
        // The negative button only closes the dialog and leaves the activity running; the positive
        // one finishes the activity.
        stay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(stay.isShowing)
        assertFalse(activity.isFinishing)

        confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun pageGetsItsContextRefusesMixedContentAndReportsLoadErrors() {
        openPage()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The page also gets a PayPageContext interface whose SDK context JSON includes osVersion.
        assertTrue(JSONObject((shadowOf(webView).getJavascriptInterface("PayPageContext") as SdkResult).getSdkContext()).has("osVersion"))
        ShadowLog.clear()
        // Calls the deprecated four-argument onReceivedError, which is why the suppression is
        // needed; the log is cleared first, so only entries made by this call are checked.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://pay.paygate.example/p")
        assertTrue(ShadowLog.getLogsForTag("WebFragment").any { it.msg == "onReceivedError" })
    }
}
