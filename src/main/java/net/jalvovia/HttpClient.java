/*
 * Declares the API client's two sends: one reports to a listener, and one suspends.
 */
package net.jalvovia;

import androidx.annotation.WorkerThread;

import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface HttpClient {

    void sendAsync(@NotNull String rawUrl, @NotNull Map<String, String> headers, @NotNull String body, @NotNull ErrorListener listener);

    /**
     * This is a suspend function as Java sees it: the continuation comes last, and it returns the
     * result or a suspension marker.
     */
    @WorkerThread
    Object send(@NotNull String rawUrl, @NotNull String payload, @NotNull Map<String, String> headers, boolean useCache, @NotNull Continuation<? super ApiResponse> continuation);
}
