package payment.device

import java.net.URL
import logging.Logger

internal object UrlValidator {

    // Only https URLs on the trusted domain that carry no script content pass
    @JvmStatic
    fun isTrustedUrl(url: String?) : Boolean {
        val flag = when {
            url.isNullOrEmpty() -> false
            !url.lowercase().startsWith("https://") -> false
            // The host must end with the dot-prefixed suffix, so the bare domain itself fails.
            // A URL that does not parse fails too.
            !runCatching { URL(url).host.endsWith(".paygate.example") }.getOrDefault(false) -> false
            // This matches anywhere in the URL, path and query included, in any case.
            url.lowercase().contains("javascript") -> false
            else -> true
        }
        Logger.debug("WebViewUtil", "$url url validity result : $flag")
        return flag
    }
}
