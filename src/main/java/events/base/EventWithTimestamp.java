/*
 * On attach, runs the base attach first, then puts an empty JSONObject under "eventData" and
 * records the moment of attachment under "eventTime".
 */
package events.base;

import org.json.JSONObject;

import plugin.ObjectFactory;

public final class EventWithTimestamp extends SdkContextBase {

    @Override
    public void attach(final ObjectFactory ctx, final ObjectFactory.InitBundle params) {
        super.attach(ctx, params);
        put("eventData", new JSONObject());

        // epoch milliseconds
        put("eventTime", System.currentTimeMillis());
    }
}
