package logging.sink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventSink {
    void logMessage(@Nullable String message);

    /**
     * Only action is required non-null; category, label and value may be null.
     */
    void logAction(@Nullable String category, @NotNull String action, @Nullable String label, @Nullable String value);

    void logEvent(@Nullable String category, @Nullable String context, @Nullable String payload, @Nullable String logFile, @Nullable String tag);

    /**
     * Only action is non-null. The timestamp is a long passed by the caller.
     */
    void logTimedEvent(@Nullable String category, @NotNull String action, long timestamp, @Nullable String tag);
}
