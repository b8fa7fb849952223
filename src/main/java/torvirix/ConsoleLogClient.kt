/*
 * Hooks WebView console output: each console message is sorted by its level, and for log, debug,
 * error, tip and warning levels the message text, line number and source ID are read into locals
 * before the callback returns false.
 */
package torvirix

import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.WebChromeClient

class ConsoleLogClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Any level outside the five named cases falls to the empty else branch, so nothing is
        // read for it.
        when (consoleMessage.messageLevel()) {
            MessageLevel.LOG -> {
                val LOG = consoleMessage.message()
                val LINE_NUMBER = consoleMessage.lineNumber()
                val SOURCE_ID = consoleMessage.sourceId()
            }
            MessageLevel.DEBUG -> {
                val LOG = consoleMessage.message()
                val LINE_NUMBER = consoleMessage.lineNumber()
                val SOURCE_ID = consoleMessage.sourceId()
            }
            MessageLevel.ERROR -> {
                val LOG = consoleMessage.message()
                val LINE_NUMBER = consoleMessage.lineNumber()
                val SOURCE_ID = consoleMessage.sourceId()
            }
            MessageLevel.TIP -> {
                val LOG = consoleMessage.message()
                val LINE_NUMBER = consoleMessage.lineNumber()
                val SOURCE_ID = consoleMessage.sourceId()
            }
            MessageLevel.WARNING -> {
                val LOG = consoleMessage.message()
                val LINE_NUMBER = consoleMessage.lineNumber()
                val SOURCE_ID = consoleMessage.sourceId()
            }
            else -> {
            }
        }
        // Returning false leaves the message unhandled, so WebView's default console handling
        // still runs.
        return false
    }
}
