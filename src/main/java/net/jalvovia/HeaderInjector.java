package net.jalvovia;

import java.util.Map;

import plugin.ObjectFactory;

/**
 * Adds the headers that every API call carries to the caller's map.
 */
public final class HeaderInjector {
    public static void inject(ObjectFactory objectFactory, Map<String, String> headers) {
        if (ObjectFactory.context != null) {
            headers.put("X-APP-ID", ObjectFactory.context.getPackageName());
        }
    }
}
