package events.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import plugin.ObjectFactory;

/**
 * A failure's text: JSON whose "statusCode" tells the failure.
 */
public final class FailureInfo {
    public final String message;

    public FailureInfo(String message) {
        this.message = message;
    }

    /**
     * Reads a JSON message into an event of the given type, made by the factory; null when the
     * message is no JSON object.
     */
    public static <T extends SdkContextBase> T parse(String message, ObjectFactory factory, Class<T> type) {
        if (message == null) return null;
        try {
            JSONObject json = new JSONObject(message);
            T event = factory.get(type);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.put(key, json.get(key));
            }
            return event;
        } catch (JSONException e) {
            return null;
        }
    }
}
