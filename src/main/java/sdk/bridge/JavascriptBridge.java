/*
 * Exposes one method marked for JavaScript access in a WebView, and that method does nothing.
 */
package sdk.bridge;

import android.webkit.JavascriptInterface;

public final class JavascriptBridge {
    @JavascriptInterface
    public void fakeMethod() {
    }
}
