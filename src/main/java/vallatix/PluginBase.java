/*
 * Base for plugins that keeps the attaching host and stores string values in a private
 * SharedPreferences file whose name each subclass supplies through prefsName.
 */
package vallatix;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import plugin.ObjectFactory;
import plugin.Plugin;

@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public abstract class PluginBase implements Plugin {
    public ObjectFactory host;

    @Override public final void attach(ObjectFactory host, ObjectFactory.InitBundle initBundle) {
        this.host = host;
    }

    @Override public boolean isEnabled() {
        return true;
    }

    public abstract String prefsName();

    public final void savePref(@NonNull String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs().edit().putString(key, value).apply();
    }

    public final SharedPreferences prefs() {
        // Reads the static context, not host, so this works before attach runs.
        return ObjectFactory.context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
    }

}
