package events.base;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.ObjectFactory;
import plugin.Plugin;

/**
 * An event or context made by the factory: named JSON fields; a null value is kept as JSON null.
 */
public class SdkContextBase implements Plugin {
    private final JSONObject fields = new JSONObject();

    @Override
    public void attach(ObjectFactory host, ObjectFactory.InitBundle params) {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public final void put(String key, Object value) {
        try {
            fields.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public final <T> T get(String key) {
        Object value = fields.opt(key);
        return value == JSONObject.NULL ? null : (T) value;
    }

    public final String toJsonString() {
        return fields.toString();
    }
}
