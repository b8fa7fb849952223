/*
 * Robolectric tests for SDK helpers that are reached through ObjectFactory or static calls:
 * preference storage, Base64 error encoding, URL checks, the OkHttp client's async send, event
 * JSON and ApiRequest parceling. Objects come from ObjectFactory().get(...), and the preference
 * test first sets the factory's static context to the Robolectric application. The HTTP test owns
 * its MockWebServer and shuts it down midway, so its second send fails to connect instead of
 * getting a response.
 */
package calls

import analytics.events.ClickEvent
import android.content.Context
import android.os.Parcel
import app.network.ApiRequest
import events.base.DataEvent
import events.base.EventWithTimestamp
import launch.LaunchResult
import net.jalvovia.ErrorListener
import net.jalvovia.OkHttpApiClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.device.UrlValidator
import pelravik.BuildVariantSelector
import plugin.ObjectFactory
import sdk.bridge.ErrorResponse
import vallatix.AppPlugin
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkCallsTest {
    /**
     * Base64-decodes to bytes, turns them into a String with the platform charset and parses that
     * as JSON; invalid Base64 or non-JSON text throws and fails the calling test.
     */
    private fun decoded(base64: String) = JSONObject(String(Base64.getDecoder().decode(base64)))

    @Test
    fun appPluginKeepsPrefsInItsFixedFile() {
        // The static context must be set before get(AppPlugin), and it is the same context used
        // below to open the preference file directly.
        ObjectFactory.context = RuntimeEnvironment.getApplication()
        val plugin = ObjectFactory().get(AppPlugin::class.java)
        plugin.savePref("cardToken", "c1")
        assertEquals("c1", plugin.prefs().getString("cardToken", null))
        // Reading the key back from the fixed-name file proves that savePref wrote to that file.
        val file = ObjectFactory.context.getSharedPreferences("041f5b3b-3c24-4c58-91f5-e86e66514541", Context.MODE_PRIVATE)
        assertEquals("c1", file.getString("cardToken", null))
    }

    @Test
    fun encodedErrorIsOneLineOfBase64Json() {
        // The decoded JSON carries the LaunchResult name as code, the given message, and os set to
        // "Android".
        val error = decoded(ErrorResponse.encodeError(LaunchResult.GENERIC_EXCEPTION, "boom"))
        assertEquals("GENERIC_EXCEPTION", error.getString("code"))
        assertEquals("boom", error.getString("message"))
        assertEquals("Android", error.getString("os"))
        // With a null message the key is left out rather than written as null, and the encoded
        // text must hold no line breaks, which line-wrapping Base64 encoders would add.
        val withoutMessage = ErrorResponse.encodeError(LaunchResult.RESULT_OK, null)
        assertFalse(withoutMessage.contains("\n"))
        assertFalse(decoded(withoutMessage).has("message"))
    }

    @Test
    fun onlyHttpsPagesOnTheTrustedDomainPass() {
        assertTrue(UrlValidator.isTrustedUrl("https://pay.paygate.example/p?x=1"))
        // The rejected cases are null, empty, plain http, the bare parent domain, a host that only
        // begins with the allowed name, and an allowed host whose query holds a JavaScript scheme;
        // each value is the assertion message, so a failure names it.
        listOf(
            null, "", "http://pay.paygate.example/", "https://paygate.example/", "https://pay.paygate.example.evil.test/",
            "https://pay.paygate.example/?next=JavaScript:alert(1)",
        ).forEach { assertFalse("$it", UrlValidator.isTrustedUrl(it)) }
    }

    @Test
    fun sendAsyncReportsFailuresAndDecodesTheRequestField() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        val url = server.url("/events").toString()
        // sendAsync reports from another thread, so the listener feeds a blocking queue and the
        // test waits with poll; a timeout returns null and fails the assertion.
        val errors = LinkedBlockingQueue<String>()
        val listener = object : ErrorListener {
            override fun onError(errorMessage: String) { errors.add("error $errorMessage") }
            // HTTP failures are recorded as "code url" and connection failures as "error message",
            // so the one queue tells the two kinds apart.
            override fun onErrorCode(url: String, responseCode: Int) { errors.add("$responseCode $url") }
        }
        val client = ObjectFactory().get(OkHttpApiClient::class.java)
        // The request field is the Base64 form of {"amount":5}; the client is expected to add the
        // decoded JSON under xSPNVdecodedRequest while keeping the original string.
        val request = Base64.getEncoder().encodeToString("""{"amount":5}""".toByteArray())
        client.sendAsync(url, mutableMapOf(), """{"request":"$request"}""", listener)
        assertEquals("500 $url", errors.poll(5, TimeUnit.SECONDS))
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(request, body.getString("request"))
        assertEquals(5, body.getJSONObject("xSPNVdecodedRequest").getInt("amount"))

        // With the server stopped nothing listens on the URL, so the second send ends in onError
        // with a "Failed to connect" message.
        server.shutdown()
        client.sendAsync(url, mutableMapOf(), "{}", listener)
        assertTrue(errors.poll(5, TimeUnit.SECONDS).startsWith("error Failed to connect"))

        val selector = ObjectFactory().get(BuildVariantSelector::class.java)
        // The selector's delegate must share the selector's own factory instance, which assertSame
        // checks by identity.
        assertSame(selector.objectFactory, (selector.delegate as OkHttpApiClient).objectFactory)
    }

    @Test
    fun factoryEventsCarryTheirFields() {
        val factory = ObjectFactory()
        val before = System.currentTimeMillis()
        // A fresh EventWithTimestamp has empty eventData, and its eventTime must not be earlier
        // than the time read just before it was built.
        val timed = JSONObject(factory.get(EventWithTimestamp::class.java).toJsonString())
        assertEquals(0, timed.getJSONObject("eventData").length())
        assertTrue(timed.getLong("eventTime") >= before)
        assertEquals("""{"data":null}""", factory.get(DataEvent::class.java).toJsonString())
        val click = factory.get(ClickEvent::class.java)
        // The expected string fixes key order, and the nested JSONObject must appear as an object,
        // not as a quoted string.
        click.put("paymentMode", JSONObject("""{"amount":1}"""))
        click.put("sdkContext", "ctx")
        assertEquals("""{"paymentMode":{"amount":1},"sdkContext":"ctx"}""", click.toJsonString())
    }

    @Test
    fun apiRequestSurvivesAParcelAndHidesItsPayload() {
        val request = ApiRequest("d", "https://api.test", "https://cb.test", "secret", mapOf("h" to "v"))
        val parcel = Parcel.obtain()
        // The round trip goes through the Parcel; setDataPosition(0) rewinds before reading, since
        // without it the read would start at the end of the written data.
        parcel.writeParcelable(request, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<ApiRequest>(ApiRequest::class.java.classLoader)!!
        assertEquals("secret", copy.payload)
        // The copy keeps the payload and prints the same as the original, while toString never
        // shows the payload text.
        assertEquals(request.toString(), copy.toString())
        assertFalse(request.toString().contains("secret"))
    }
}
