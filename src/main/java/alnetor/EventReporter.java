/*
 * Declares callbacks for reporting either an event described by a URL, an error and a title, all
 * non-null, or a single non-null error message.
 */
package alnetor;

import org.jetbrains.annotations.NotNull;

public interface EventReporter {

    void reportEvent(@NotNull String url, @NotNull String error, @NotNull String title);
    void reportError(@NotNull String message);
    
}
