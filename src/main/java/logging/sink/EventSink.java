package logging.sink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventSink {
    void logMessage(@Nullable String message);

    /**
     * Only intentUrl is required non-null; context, targetPackageName and callback may be null.
     */
    void logAction(@Nullable String context, @NotNull String intentUrl, @Nullable String targetPackageName, @Nullable String callback);

    void logEvent(@Nullable String callback, @Nullable String extra1, @Nullable String extra2, @Nullable String context, @Nullable String data);

    /**
     * Only subEntityId is non-null. The amount is a long passed by the caller.
     */
    void logTimedEvent(@Nullable String context, @NotNull String subEntityId, long amount, @Nullable String callback);
}
