package state

import sdkresult.SdkResult

/**
 * What a PG response asks the payment screen to do.
 */
sealed class B2bPgApiResponse {
    object Collect : B2bPgApiResponse()

    data class Error(val message: String?) : B2bPgApiResponse()

    /** The text was no PG response; message is that text. */
    data class ParseError(val message: String?) : B2bPgApiResponse()

    data class OpenApp(val uri: String, val packageName: String?) : B2bPgApiResponse()

    data class OpenWebView(val url: String, val payPageContext: SdkResult?) : B2bPgApiResponse()
}
