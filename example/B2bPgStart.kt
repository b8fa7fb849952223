/*
 * The start: does a merchant app's part, under Robolectric as the Android host, and prints what
 * the SDK did. Input comes from -D properties (see README):
 *   pg.flow      KEY_B2B_PG_FLOW (V2 when unset)
 *   pg.env       merchantSdkEnv, a BuildStage name (unset: the SDK's default, RELEASE)
 *   pg.response  a ready PG response (B2B_PG_Response); unset: the pay API is called
 *   pg.token, pg.paymentType, pg.request   the pay API's parameters
 *   pg.apiStatus, pg.apiAnswer   what the pay API's stand-in (okhttp3 mockwebserver on this
 *                machine) answers; unset: no stand-in, the configured host is called
 * Run: mvn -B -q test -Dtest=B2bPgStart -Dsurefire.failIfNoSpecifiedTests=false -Dpg.response=...
 */
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import lorrelio.BuildStage
import net.jalvovia.ApiHosts
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import plugin.ObjectFactory
import sdk.web.WebFragment

@RunWith(RobolectricTestRunner::class)
class B2bPgStart {
    @Test
    fun start() {
        val server = MockWebServer()
        System.getProperty("pg.apiAnswer")?.let {
            server.enqueue(MockResponse().setResponseCode(Integer.getInteger("pg.apiStatus", 200)).setBody(it))
            server.start()
            System.setProperty(ApiHosts.URL_SETTING, server.url("/").toString())
        }
        System.getProperty("pg.env")?.let { ObjectFactory.cache.objects["merchantSdkEnv"] = BuildStage.valueOf(it) }
        val extras = mutableMapOf("KEY_B2B_PG_FLOW" to System.getProperty("pg.flow", "V2"))
        for ((property, extra) in listOf(
            "pg.response" to "B2B_PG_Response", "pg.token" to "KEY_TOKEN",
            "pg.paymentType" to "KEY_PAYMENT_TYPE", "pg.request" to "KEY_REQUEST",
        )) System.getProperty(property)?.let { extras[extra] = it }

        val activity = MerchantApp.start(extras).get()
        println(MerchantApp.awaitOutcome(activity))
        server.shutdown()
    }
}

/** What a merchant app does to start a payment, and what it sees afterwards. */
object MerchantApp {
    fun start(extras: Map<String, String?>): ActivityController<B2bPgActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java)
            .putExtra("data_factory", ObjectFactory())
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup()
    }

    /** The web view of the opened pay page, once it is shown. */
    fun webView(activity: B2bPgActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<WebFragment>().firstOrNull()?.webView

    /** Runs the main looper until the SDK finishes, loads a page or starts an app (20 s at most). */
    fun awaitOutcome(activity: B2bPgActivity): String {
        val shadow = shadowOf(activity)
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) {
                val code = if (shadow.resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"
                val extras = shadow.resultIntent?.extras
                return "finished: $code " + extras?.keySet()?.sorted()?.joinToString { "$it=${extras.get(it)}" }
            }
            webView(activity)?.let { shadowOf(it).lastLoadedUrl }?.let { return "web view loaded: $it" }
            shadow.peekNextStartedActivityForResult()?.let { return "app intent started: ${it.intent.data} in ${it.intent.`package`}" }
            Thread.sleep(50)
        }
        return "nothing happened in 20 s"
    }
}
