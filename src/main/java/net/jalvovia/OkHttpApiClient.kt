/*
 * Sends JSON POST requests over OkHttp, either awaited in a coroutine through send or
 * fire-and-forget through sendAsync with an ErrorListener. Both paths build a fresh client, pass
 * headers and objectFactory to HeaderInjector, copy the headers into OkHttp Headers and let
 * buildRequest shape the body. objectFactory is set only in attach, so attach must run before
 * either send method.
 */
package net.jalvovia

import android.content.Context
import android.os.Looper
import android.util.Base64
import com.chuckerteam.chucker.api.ChuckerInterceptor
import okhttp3.CacheControl
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import plugin.ObjectFactory
import plugin.Plugin
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine

class OkHttpApiClient : Plugin, HttpClient {
    lateinit var objectFactory: ObjectFactory

    override fun attach(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isEnabled(): Boolean = false

    override fun sendAsync(
        endPoint: String,
        headers: Map<String, String>,
        body: String,
        listener: ErrorListener
    ) {
        val httpClient = createClient()
        HeaderInjector.inject(objectFactory, headers)
        val okHeaders = Headers.Builder().apply {
            headers.keys.forEach { key -> add(key, headers[key] ?: "") }
        }.build()

        // useCache is false here, so every async request goes out with no-cache.
        val request = buildRequest(body, endPoint, okHeaders, false, true)
        // Returns at once; OkHttp runs the call on its own thread and ResponseCallback hands the
        // outcome to listener.
        httpClient.newCall(request).enqueue(ResponseCallback(listener))
    }

    override suspend fun send(endPoint: String, body: String, headers: Map<String, String>, useCache: Boolean)
    : ApiResponse {
        // Checked before any client is built, so a main-thread caller gets a plain Exception and
        // nothing is sent.
        if (Thread.currentThread() == Looper.getMainLooper().thread) throw Exception("don't make network call on main thread")

        val httpClient = createClient()
        HeaderInjector.inject(objectFactory, headers)
        val okHeaders = Headers.Builder().apply {
            headers.keys.forEach { key -> add(key, headers[key] ?: "") }
        }.build()

        // send stays suspended until continuation is resumed from ContinuationCallback, and that
        // result becomes its return value.
        return suspendCoroutine { continuation ->
            val responseCallback = ContinuationCallback(continuation)
            val request = buildRequest(body, endPoint, okHeaders, useCache, true)

            httpClient.newCall(request).enqueue(responseCallback)
        }
    }

    /**
     * A new client is built on every call, with 15-second connect and read timeouts.
     */
    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(15000, TimeUnit.MILLISECONDS)
            readTimeout(15000, TimeUnit.MILLISECONDS)
            // Chucker inspection is added only when ObjectFactory supplies a context; otherwise
            // the client runs without it.
            val context: Context? = ObjectFactory.context
            val chuckerInterceptor: ChuckerInterceptor? =
                if (context == null) null
                else ChuckerInterceptor.Builder(context)
                    .alwaysReadResponseBody(true)
                .build()
            if (chuckerInterceptor != null) {
                addInterceptor(chuckerInterceptor)
            }
            hostnameVerifier(objectFactory[HostVerifier::class.java])
                // Four pins for the same host; OkHttp accepts a connection to that host when any
                // one of them matches its certificate chain.
                certificatePinner(
                    CertificatePinner.Builder()
                        .add("payments.example","sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=")
                        .add("payments.example","sha256/9Bwm9kIBsrAcvjMPTDjBzKtSD8OnnsGZPwlTJDMKteA=")
                        .add("payments.example","sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                        .add("payments.example","sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                    .build()
                )
        }.build()
    }

    private fun buildRequest(
        json: String?,
        url: String,
        headers: Headers,
        useCache: Boolean,
        post: Boolean
    ) : Request {
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val encodedRequestBody = "request"
        val decodedRequestBody = "xSPNVdecodedRequest"
        // A non-null json must be JSON object text or JSONObject throws; if it has a request
        // field, that field's base64 text is decoded, parsed as an object and added beside the
        // untouched original, e.g. {"request": base64 of {"a":1}} gains "xSPNVdecodedRequest":
        // {"a":1}. A null json gives an empty body.
        val requestJson: String = json?.let {
            val jObj = JSONObject(json)
            if (jObj.has(encodedRequestBody)) {
                val base64Req: String = jObj.getString(encodedRequestBody)
                val decodedRequest = Base64.decode(base64Req, Base64.DEFAULT)
                val decodedRequestStr = String(decodedRequest)
                val requestObj = JSONObject(decodedRequestStr)

                jObj.put(decodedRequestBody,requestObj)
            }
            jObj.toString()
        } ?: run { "" }
        val requestBody: RequestBody = RequestBody.create(JSON, requestJson)
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.headers(headers)
        // Without caching the request carries Cache-Control: no-cache, so any cached response must
        // be revalidated.
        if (!useCache) {
            requestBuilder.cacheControl(CacheControl.Builder().noCache().build())
        }
        if (post) requestBuilder.post(requestBody) else requestBuilder.get()
        return requestBuilder.build()
    }
}
