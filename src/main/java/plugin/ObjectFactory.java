package plugin;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import events.base.FailureInfo;
import events.base.StatusEvent;

/**
 * Creates the SDK's parts by class; a {@link plugin.Plugin} is attached to this factory when it is
 * created. The merchant app hands it to the payment screen as the extra "data_factory".
 */
public final class ObjectFactory implements Parcelable {

    /** The application context, set when the payment screen is created. */
    public static Context context;

    /** Values shared by key: the merchant's settings ("merchantSdkEnv") and the pay page context. */
    public static final Cache cache = new Cache();

    public static Object getByKey(String key) {
        return cache.objects.get(key);
    }

    public <T> T get(Class<T> type) {
        return get(type, null);
    }

    public <T> T get(Class<T> type, InitBundle initBundle) {
        try {
            T instance = type.getDeclaredConstructor().newInstance();
            if (instance instanceof plugin.Plugin) {
                ((plugin.Plugin) instance).attach(this, initBundle);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** A failure whose message carries the given status code. */
    public FailureInfo createFailure(String status) {
        StatusEvent event = get(StatusEvent.class);
        event.put("statusCode", status);
        return new FailureInfo(event.toJsonString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ObjectFactory> CREATOR = new Creator<ObjectFactory>() {
        @Override
        public ObjectFactory createFromParcel(Parcel source) {
            return new ObjectFactory();
        }

        @Override
        public ObjectFactory[] newArray(int size) {
            return new ObjectFactory[size];
        }
    };

    public static final class Cache {
        public final Map<String, Object> objects = new HashMap<>();
    }

    /** Values handed to a plugin when it is attached. */
    public static final class InitBundle {
        private final Map<String, Object> values = new HashMap<>();

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public Object get(String key, Object defaultValue) {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }
    }

    /** Named objects of the payment screen. */
    public static final class Plugin extends HashMap<String, Object> {
    }
}
