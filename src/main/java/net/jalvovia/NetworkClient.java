package net.jalvovia;

import androidx.annotation.WorkerThread;

import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NetworkClient {

    void sendAsync(@NotNull String rawUrl, @NotNull Map headers, @NotNull String body, @NotNull ErrorListener listener);

    @WorkerThread
    @Nullable
    Object sendAsync(@NotNull String rawUrl, @NotNull String payload, @NotNull Map<String, String> headers, boolean isOnline, @NotNull Continuation<? super HttpResponse> continuation);
}
