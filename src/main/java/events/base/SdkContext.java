package events.base;

import payment.device.DeviceInfo;
import plugin.ObjectFactory;

/**
 * The SDK context sent with the pay API call and shown to the pay page: the device it runs on.
 */
public final class SdkContext extends SdkContextBase {

    @Override
    public void attach(ObjectFactory host, ObjectFactory.InitBundle params) {
        super.attach(host, params);
        put("osVersion", DeviceInfo.getSdkVersion());
        put("manufacturer", DeviceInfo.getManufacturer());
    }

    public String context() {
        return toJsonString();
    }
}
