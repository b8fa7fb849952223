package events

import alnetor.EventReporter
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports the page's load errors to the reporter as (url, error, page title).
 */
class EventWebViewClient(private val reporter: EventReporter) : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        reporter.reportEvent(failingUrl ?: "", description ?: errorCode.toString(), view?.title ?: "")
    }
}
