/*
 * Robolectric tests that start B2bPgActivity through MerchantApp and compare the outcome string it
 * reports, such as "finished: ...", "web view loaded: ..." or "app intent started: ...". A launch
 * either carries a ready B2B_PG_Response or a token and request that make the activity call the
 * pay API. For the API path, startServer points ApiHosts.URL_SETTING at a MockWebServer. Responses
 * are JSON with success and data.action, and each action or failure maps to a result code plus
 * key_error_code or key_txn_result. tearDown stops the server, clears the URL property and empties
 * ObjectFactory's shared cache, so an environment stored under merchantSdkEnv does not carry into
 * the next test.
 */
package com.valdano.intent.sdk.ui.b2bPg

import MerchantApp
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.valdano.intent.sdk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lorrelio.BuildStage
import net.jalvovia.ApiHosts
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.B2bPgV2ViewModel
import payment.device.ApiUrlBuilder
import payment.pgPaymentCall
import plugin.ObjectFactory
import testing.Phone

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {
    private val server = MockWebServer()
    /**
     * A ready OPEN_APP answer naming an intent URL and the package to open it in.
     */
    private val openApp = data(""""action":"OPEN_APP","intentUrl":"upi://pay?pa=m@x","packageName":"com.upi.app"""")
    /**
     * Extras for the API path: the V2 flow, token T1 that is sent as the bearer credential, and a
     * request whose JSON becomes paymentMode in the request body.
     */
    private val payApi = mapOf(
        "KEY_B2B_PG_FLOW" to "V2", "KEY_TOKEN" to "T1", "KEY_PAYMENT_TYPE" to "PAY_PAGE", "KEY_REQUEST" to """{"amount":100}""",
    )

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(ApiHosts.URL_SETTING)
        ObjectFactory.cache.objects.clear()
    }

    /**
     * Wraps fields in the success envelope; for example, data("\"action\":\"COLLECT\"") gives
     * {"success":true,"data":{"action":"COLLECT"}}.
     */
    private fun data(fields: String) = """{"success":true,"data":{$fields}}"""
    private fun outcome(extras: Map<String, String>) = MerchantApp.awaitOutcome(MerchantApp.start(extras).get())
    /**
     * A response that is already supplied means the activity acts on it without any network call.
     */
    private fun ready(response: String) = outcome(mapOf("KEY_B2B_PG_FLOW" to "V2", "B2B_PG_Response" to response))
    /**
     * Answers are queued before start, so they are served in order, and the property then sends
     * the SDK's API calls to this server.
     */
    private fun startServer(vararg answers: MockResponse) {
        answers.forEach(server::enqueue)
        server.start()
        System.setProperty(ApiHosts.URL_SETTING, server.url("/").toString())
    }

    @Test
    fun readyResponseIsActedOn() {
        val page = MerchantApp.start(mapOf(
            "KEY_B2B_PG_FLOW" to "V2", "B2B_PG_Response" to data(""""action":"OPEN_WEB_VIEW","url":"https://pay.paygate.example/p/1""""),
        )).get()
        assertEquals("web view loaded: https://pay.paygate.example/p/1", MerchantApp.awaitOutcome(page))
        // Once the page has loaded, the progress bar is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressBar).visibility)

        // Opening the app needs an installed package with an activity for upi links; without one,
        // the outcome is ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME.
        Phone.installUpiApp("com.upi.app")
        assertEquals("app intent started: upi://pay?pa=m@x in com.upi.app", ready(openApp))

        val cancelled = "finished: RESULT_CANCELED key_error_code="
        // Each response maps to its outcome: an http page is refused, an absent package or a blank
        // one fails, COLLECT ends OK, success false passes on its message, and both non-JSON text
        // and an unknown action end as parse errors that echo the raw response. The response is
        // the assertion message.
        mapOf(
            data(""""action":"OPEN_WEB_VIEW","url":"http://pay.paygate.example/p"""")
                to "${cancelled}ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR, key_error_result=http://pay.paygate.example/p",
            openApp.replace("com.upi.app", "com.absent.app") to "${cancelled}ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
            openApp.replace("com.upi.app", " ") to "${cancelled}ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL",
            data(""""action":"COLLECT"""") to "finished: RESULT_OK key_txn_result=OK",
            """{"success":false,"message":"declined"}""" to "${cancelled}ERROR_B2B_API_RETURNED_ERROR, key_error_result=declined",
            "<html>" to "${cancelled}ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE, key_error_result=<html>",
            data(""""action":"REFUND"""") to "${cancelled}ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE, key_error_result=${data(""""action":"REFUND"""")}",
        ).forEach { (response, expected) -> assertEquals(response, expected, ready(response)) }
    }

    @Test
    fun payApiAnswerIsHandledAndItsFailuresEndAsErrors() {
        // Two answers are queued: a COLLECT success for the first pay call, then a 500 with the
        // body "down" for the second.
        startServer(MockResponse().setBody(data(""""action":"COLLECT"""")), MockResponse().setResponseCode(500).setBody("down"))
        assertEquals("finished: RESULT_OK key_txn_result=OK", outcome(payApi))
        val request = server.takeRequest()
        assertEquals("/apis/pg/checkout/v2/sdk/pay", request.path)
        assertEquals("Bearer T1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals(100, body.getJSONObject("paymentMode").getInt("amount"))
        // sdkContext is sent as a JSON string rather than a nested object, and it must contain
        // osVersion.
        assertTrue(JSONObject(body.getString("sdkContext")).has("osVersion"))

        val failed = "finished: RESULT_CANCELED key_error_code=ERROR_B2B_API_RETURNED_ERROR, key_error_result="
        // An HTTP failure is reported as its status plus body, here "HTTP 500: down".
        assertEquals("${failed}HTTP 500: down", outcome(payApi))
        server.shutdown()
        assertTrue(outcome(payApi).startsWith("${failed}Failed to connect"))
    }

    @Test
    fun apiUrlAndAuthorizationFollowTheEnvironment() {
        startServer()
        // The view model is built directly from a factory and a bundle, without any activity; each
        // loop turn queues one empty answer for its single call.
        val viewModel = B2bPgV2ViewModel(ObjectFactory(), Bundle().apply { putString("KEY_TOKEN", "T"); putString("KEY_REQUEST", "{}") })
        // A null stage stores nothing and so tests the default. Sandbox stages use pg-sandbox and
        // the "O-Bearer" scheme, and STAGE uses b2b-pg while the URL setting points at the test
        // server. The cache is not cleared between turns, so the null case has to run first.
        listOf(
            Triple(null, "/apis/pg/payments", "Bearer T"),
            Triple(BuildStage.SANDBOX, "/apis/pg-sandbox/payments", "O-Bearer T"),
            Triple(BuildStage.STAGE, "/apis/b2b-pg/payments", "Bearer T"),
            Triple(BuildStage.STAGE_SIMULATOR, "/apis/pg-sandbox/payments", "O-Bearer T"),
        ).forEach { (stage, path, authorization) ->
            stage?.let { ObjectFactory.cache.objects["merchantSdkEnv"] = it }
            server.enqueue(MockResponse())
            // pgPaymentCall is a suspend function, so it is run blocking on the IO dispatcher.
            runBlocking(Dispatchers.IO) { viewModel.pgPaymentCall() }
            val request = server.takeRequest()
            assertEquals("$path/v2/sdk/pay", request.path)
            assertEquals(authorization, request.getHeader("Authorization"))
        }

        // With the URL setting cleared, buildApiUrl picks a host per stage, and STAGE keeps
        // /apis/pg here.
        System.clearProperty(ApiHosts.URL_SETTING)
        mapOf(
            BuildStage.RELEASE to "https://payments.example/apis/pg/e",
            BuildStage.SANDBOX to "https://simulator-uat.payments.example/apis/pg-sandbox/e",
            BuildStage.STAGE to "https://stage.payments.example/apis/pg/e",
            BuildStage.STAGE_SIMULATOR to "https://simulator-stage.payments.example/apis/pg-sandbox/e",
        ).forEach { (stage, url) ->
            ObjectFactory.cache.objects["merchantSdkEnv"] = stage
            // For example, SANDBOX with "/apis/pg" and "/e" yields the simulator-uat host with the
            // base rewritten to /apis/pg-sandbox.
            assertEquals(url, ApiUrlBuilder.buildApiUrl(ObjectFactory(), "/apis/pg", "/e"))
        }
    }

    @Test
    fun flowV1GetsThePaymentAppsRefusalOnThisMachine() {
        // The V1 flow asks the payment app, whose answer here is a SIGNATURE_MISMATCH refusal, and
        // the activity echoes that refusal under the parse error.
        assertEquals(
            "finished: RESULT_CANCELED key_error_code=ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE, " +
                """key_error_result={"result":false,"failureReason":"SIGNATURE_MISMATCH"}""",
            outcome(mapOf("KEY_B2B_PG_FLOW" to "V1")),
        )
    }

    @Test
    fun resultOfTheOpenedAppFinishesThePayment() {
        Phone.installUpiApp("com.upi.app")
        // Waits until the app intent has started, then feeds the result back for that intent; the
        // second awaitOutcome returns the final outcome.
        fun returned(resultCode: Int, data: Intent?): String {
            val activity = MerchantApp.start(mapOf("KEY_B2B_PG_FLOW" to "V2", "B2B_PG_Response" to openApp)).get()
            MerchantApp.awaitOutcome(activity)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
            return MerchantApp.awaitOutcome(activity)
        }
        // A RESULT_OK carrying a response extra passes that extra through as key_txn_result.
        assertEquals(
            "finished: RESULT_OK key_txn_result=txnId=1&Status=SUCCESS",
            returned(Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS")),
        )
        // A cancel with no data ends with the message of createFailure("FAILED").
        assertEquals(
            "finished: RESULT_CANCELED key_txn_result=" + ObjectFactory().createFailure("FAILED").message,
            returned(Activity.RESULT_CANCELED, null),
        )
    }

    @Test
    fun recreationReusesTheSavedResponseAndOpensTheAppOnce() {
        Phone.installUpiApp("com.upi.app")
        // Only one answer is queued, and the request count at the end shows the API was called
        // just once.
        startServer(MockResponse().setBody(openApp))
        val controller = MerchantApp.start(payApi)
        assertEquals("app intent started: upi://pay?pa=m@x in com.upi.app", MerchantApp.awaitOutcome(controller.get()))
        // Takes the intent started by the first activity, so the later peek sees only launches
        // made after recreation.
        shadowOf(controller.get()).nextStartedActivityForResult

        // The rebuilt activity must reuse the saved response, without calling the API again or
        // opening the app a second time.
        controller.recreate()
        // There is no outcome to await here, so the test idles the main looper ten times with
        // short sleeps to let any background work land.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult())
        assertFalse(controller.get().isFinishing)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun launchWithoutFlowFinishesWithoutViewModel() {
        // Without KEY_B2B_PG_FLOW no view model is chosen, so the activity finishes with NO_PG_VM
        // even though a response is present.
        assertEquals(
            "finished: RESULT_CANCELED key_error_code=ERROR_SDK_INTERNAL_ERROR_NO_PG_VM",
            outcome(mapOf("B2B_PG_Response" to data(""""action":"COLLECT""""))),
        )
    }
}
