/*
 * Hosts a WebView for a payment page and exposes native objects to its JavaScript. onViewCreated
 * reads an ObjectFactory from the fragment arguments, fills its InitBundle with callbacks, builds
 * the bridge and store plugins from it, registers them as JavaScript interfaces and then loads the
 * URL argument. A ResultViewModel scoped to the activity delivers WebEvent.Script values that are
 * run in the page. onDestroy removes the interfaces, destroys the WebView and releases the factory
 * from ServiceRegistry.
 */
package sdk.web

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import torvirix.ConsoleLogClient
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.widgets.PhWebView
import alnetor.EventReporter
import events.EventWebViewClient
import events.WebEvent
import events.base.SdkContext
import logging.Logger
import payment.device.ServiceRegistry
import plugin.ObjectFactory
import sdk.bridge.NativeBridge
import sdk.bridge.JavascriptBridge
import sdkresult.SdkResult
import raldario.WebPaymentActivity
import ui.viewmodel.ResultViewModel
import vallatix.AppPlugin

class WebFragment : Fragment(), EventReporter {
    lateinit var dataStore: AppPlugin
    lateinit var bridgeHandler: NativeBridge
    private val items = ArrayList<Any>()
    @JvmField
    val nativeManager: JavascriptBridge = JavascriptBridge()
    lateinit var objectFactory: ObjectFactory
    lateinit var webViewModel: ResultViewModel
    lateinit var webView: PhWebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        webView = requireView().findViewById(R.id.webView)
        // The cast throws when the data_factory argument is absent, so the fragment must be
        // created with that argument.
        objectFactory = arguments?.getParcelable("data_factory") as ObjectFactory
        // Scoping the view model to the activity lets anything else holding the same activity post
        // scripts into this page.
        webViewModel = ViewModelProvider(requireActivity()).get(ResultViewModel::class.java)
        val initBundle = objectFactory.get(ObjectFactory.InitBundle::class.java)
        // These bundle entries must be put before the two get calls below, which receive the same
        // bundle; the activity is added as bridgeCallback only when it is a WebPaymentActivity,
        // while the fragment itself is always added.
        if (activity is WebPaymentActivity) {
            initBundle.put("bridgeCallback", requireActivity())
        }
        initBundle.put("EazyOTPBridgeHandlerCallback", this)
        bridgeHandler = objectFactory.get(NativeBridge::class.java, initBundle)
        dataStore = objectFactory.get(AppPlugin::class.java, initBundle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // In this mode an HTTPS page is not allowed to load HTTP subresources.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webChromeClient = ConsoleLogClient()
        // A context stored under payPageContext is reused when present, otherwise an empty
        // SdkResult is made; either way its sdkContext is set before the page can read it.
        val sdkResult = (ObjectFactory.getByKey("payPageContext") as SdkResult?) ?: SdkResult()
        sdkResult.sdkContext = objectFactory.get(SdkContext::class.java).context()
        webView.addJavascriptInterface(sdkResult, "PayPageContext")
        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        // One JavascriptBridge instance answers under both SMSManager and PermissionManager, so
        // the page sees the same object through either name.
        webView.addJavascriptInterface(nativeManager, "SMSManager")
        webView.addJavascriptInterface(nativeManager, "PermissionManager")
        webView.webViewClient = EventWebViewClient(this)
        // Passing true removes disk-cached files as well as the in-memory cache.
        webView.clearCache(true)
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        // Tying the observer to viewLifecycleOwner stops delivery once the view is destroyed;
        // events other than Script are ignored.
        webViewModel.result.observe(viewLifecycleOwner) {
            if (it is WebEvent.Script) {
                runScriptOnUiThread(it.script)
            }
        }
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView.loadUrl(arguments?.getString("URL"))
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writing the WebView state into the bundle is what gives onViewCreated something to
        // restore after the fragment is recreated.
        webView.saveState(outState)
    }

    override fun reportEvent(
        url: String,
        error: String,
        title: String,
    ) {
        // Load errors are only logged; the url, error and title values are not recorded.
        Logger.error("WebFragment", "onReceivedError")
    }

    override fun reportError(message: String) {}

    override fun onDestroy() {
        webView.removeAllViews()
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeJavascriptInterface("EazyOTPBridgeHandler")
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.removeJavascriptInterface("PayPageContext")
        webView.clearHistory()
        webView.destroy()
        // The factory is released from ServiceRegistry only after the WebView and its interfaces
        // have been torn down.
        ServiceRegistry.release(objectFactory)
        super.onDestroy()
    }

    fun runScriptOnUiThread(javaScript: String) {
        // evaluateJavascript has to run on the UI thread; requireActivity throws if the fragment
        // is detached, and the result the script returns is discarded.
        requireActivity().runOnUiThread {
            webView.evaluateJavascript(javaScript) { }
        }
    }

    companion object {
        @JvmField
        var fragmentCount: Int = 0
    }
}
