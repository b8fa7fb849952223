package sdkresult;

import android.webkit.JavascriptInterface;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result data exposed to JavaScript through annotated getters.
 */
public final class SdkResult implements Serializable {

    /* ---------- constants ---------- */

    /** Version of this result. */
    public final @NotNull String version = "2";

    /* ---------- backing fields ---------- */

    /** Result returned by the app. */
    public @Nullable String appResult;
    /** SDK context. */
    public @Nullable String sdkContext;
    /** Flow identifier. */
    public @NotNull String flowId = "";

    /* ---------- getters ---------- */

    @JavascriptInterface public @Nullable String getAppResult()   { return appResult; }
    @JavascriptInterface public @Nullable String getSdkContext()  { return sdkContext; }
    @JavascriptInterface public @NotNull String getVersion()      { return version; }
    /**
     * flowId starts as an empty string, so this returns null only if the public field is
     * reassigned.
     */
    @JavascriptInterface public @NotNull String getFlowId()       { return flowId; }

}
