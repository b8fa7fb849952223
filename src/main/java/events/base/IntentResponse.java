package events.base;

import android.content.Intent;

/**
 * The response text that a payment app returns in its result's "response" extra.
 */
public final class IntentResponse {
    private final String response;

    private IntentResponse(String response) {
        this.response = response;
    }

    /** Null when the app returned no intent or no response. */
    public static IntentResponse fromIntent(Intent intent) {
        String response = intent == null ? null : intent.getStringExtra("response");
        return response == null ? null : new IntentResponse(response);
    }

    @Override
    public String toString() {
        return response;
    }
}
