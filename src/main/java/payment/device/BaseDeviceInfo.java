package payment.device;

import android.content.Context;
import android.os.Build;

import plugin.ObjectFactory;
import plugin.Plugin;

/**
 * isEnabled and attach are final, so subclasses cannot change them.
 */
public class BaseDeviceInfo implements Plugin {
    public Context context;

    @Override
    public final boolean isEnabled() {
        return true;
    }

    public ObjectFactory settings;

    /**
     * @return {@link Build.VERSION#SDK_INT}
     */
    public static String getSdkVersion() {
        // API level 33 becomes "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * @return {@link Build#MANUFACTURER}
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public final void attach(ObjectFactory objectFactory, final ObjectFactory.InitBundle params) {
        // The context comes from the static ObjectFactory.context, not the argument. The
        // argument is kept as settings, and params is ignored.
        this.context = ObjectFactory.context;
        this.settings = objectFactory;
    }
}
