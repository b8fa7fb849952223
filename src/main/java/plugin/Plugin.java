package plugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to be implemented by every pluggable feature module.
 */
public interface Plugin {

    /**
     * Called when the plugin is attached to its host.
     *
     * @param host     the host instance
     * @param initBundle optional values handed to the plugin
     */
    void attach(@NotNull ObjectFactory host, @Nullable ObjectFactory.InitBundle initBundle);

    /**
     * Determines whether the plugin is enabled.
     *
     * @return true if the plugin is enabled
     */
    boolean isEnabled();

}
