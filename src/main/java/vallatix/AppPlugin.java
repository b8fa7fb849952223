package vallatix;

import org.jetbrains.annotations.NotNull;

/**
 * A minimal plugin implementation that holds shared preferences under a fixed name.
 */
public final class AppPlugin extends PluginBase {

    /**
     * Returns the fixed name used to store all state in SharedPreferences.
     *
     * @return a constant preference file name
     */
    @NotNull @Override public String prefsName() {
        // Changing this name points prefs() at a different file, losing access to saved values.
        return "041f5b3b-3c24-4c58-91f5-e86e66514541";
    }

}
