package events

/**
 * What the payment screen asks of its web page.
 */
sealed class WebEvent {
    /** A script to run in the page. */
    class Script(val script: String) : WebEvent()

    object Dismiss : WebEvent()

    object BackPressed : WebEvent()
}
