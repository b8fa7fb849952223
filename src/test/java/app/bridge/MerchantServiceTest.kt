/*
 * Checks under Robolectric how AppServiceConnection and bindMerchantService answer, with every
 * answer going through the connection's callback into a queue that the tests poll. The tests send
 * a request to MerchantService's binder, lose the service in mid-call, and bind without a factory
 * or with a mismatched signature. Each case expects exactly one answer.
 */
package app.bridge

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Binder
import android.os.Parcel
import bridge.Bridge
import com.valdano.app.external.sdksupport.MerchantService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import plugin.ObjectFactory
import plugin.bindMerchantService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MerchantServiceTest {
    /**
     * Every answer lands here, so a test can wait for one or show that none came.
     */
    private val answers = LinkedBlockingQueue<String>()
    private fun connection(request: BridgeRequest) = AppServiceConnection(ObjectFactory(), request) { answers.add(it) }
    /**
     * Null after five seconds means no answer came.
     */
    private fun nextAnswer() = answers.poll(5, TimeUnit.SECONDS)

    @Test
    fun requestReachesTheServiceAndItsAnswerComesBackOnce() {
        val connection = connection(Bridge.Timed(ObjectFactory(), "s1", 100))
        // The service's binder is passed in directly, so no real binding takes place.
        connection.onServiceConnected(null, MerchantService().onBind(null))
        val answer = JSONObject(nextAnswer())
        assertEquals("isOneClickPayPossible", answer.getString("method"))
        assertEquals("s1", answer.getJSONObject("request").getString("subEntityId"))
        assertEquals(100, answer.getJSONObject("request").getLong("amountToCheck"))

        // Only the first answer may reach the callback, so this second one must be dropped.
        connection.sendResponse("second")
        assertNull(answers.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun lostServiceWhileAskingAnswersFailureOnce() {
        for (lose in listOf<(AppServiceConnection) -> Unit>({ it.onServiceDisconnected(null) }, { it.onBindingDied(null) })) {
            val asked = CountDownLatch(1)
            val gate = CountDownLatch(1)
            // The binder signals when asked and then blocks until the gate opens, so the loss
            // happens while the call is pending.
            val slowService = object : Binder() {
                override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                    asked.countDown()
                    gate.await()
                    reply?.writeString("late")
                    return true
                }
            }
            ShadowLog.clear()
            val connection = connection(BridgeRequest("isOneClickPayPossible", "{}"))
            connection.onServiceConnected(null, slowService)
            asked.await(5, TimeUnit.SECONDS)
            lose(connection)
            // Both kinds of loss answer at once with SERVICE_DISCONNECTED, without waiting for the
            // service.
            assertEquals("""{"result":false,"failureReason":"SERVICE_DISCONNECTED"}""", nextAnswer())
            // Once released, the late reply must be logged under SdkToApp as ignored and never
            // queued.
            gate.countDown()
            // Polls the log for about two seconds at most: 100 tries, 20 ms apart.
            repeat(100) { if (ShadowLog.getLogsForTag("SdkToApp").none { it.msg.endsWith("ignoring late") }) Thread.sleep(20) }
            assertTrue(ShadowLog.getLogsForTag("SdkToApp").any { it.msg.endsWith("ignoring late") })
            assertTrue(answers.isEmpty())
        }

        val bridge = connection(BridgeRequest("establishBridge", "{}"))
        bridge.onServiceConnected(null, MerchantService().onBind(null))
        bridge.onServiceDisconnected(null)
        // An establishBridge request gets no failure answer when its service disconnects.
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun bindingChecksTheFactoryAndThePaymentAppsSignature() {
        // Without a factory the callback gets null, which is queued here as "no factory".
        bindMerchantService(null, BridgeRequest("isOneClickPayPossible", "{}")) { answers.add(it ?: "no factory") }
        assertEquals("no factory", nextAnswer())

        ObjectFactory.context = RuntimeEnvironment.getApplication()
        // Installs the payment app's package with a signature the binding does not accept, so the
        // binding answers SIGNATURE_MISMATCH.
        shadowOf(ObjectFactory.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.valdano.app"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        })
        bindMerchantService(ObjectFactory(), ClassKey.forClass(ObjectFactory())) { answers.add(it!!) }
        assertEquals("""{"result":false,"failureReason":"SIGNATURE_MISMATCH"}""", nextAnswer())
    }
}
