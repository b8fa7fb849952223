/*
 * Runs the base attach and then puts a null value under the key "data"; the type parameter T is
 * not used in the body.
 */
package events.base;

import plugin.ObjectFactory;

public final class DataEvent<T extends SdkContextBase> extends SdkContextBase {
    @Override
    public void attach(ObjectFactory context, final ObjectFactory.InitBundle params) {
        super.attach(context, params);
        put("data", null);
    }
}
