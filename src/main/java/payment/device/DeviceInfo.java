/*
 * Final subclass of BaseDeviceInfo that adds nothing; it inherits attach, isEnabled and the static
 * build lookups.
 */
package payment.device;

public final class DeviceInfo extends BaseDeviceInfo {}
