/*
 * Holds an endpoint, an enabled flag and an attempt count as public fields; attach does nothing,
 * and isEnabled returns false whatever the enabled field holds.
 */
package net.jalvovia;

import plugin.ObjectFactory;
import plugin.Plugin;

public final class RequestState implements Plugin {
    public String endpoint;
    public boolean enabled;
    public int attempts;

    @Override
    public void attach(ObjectFactory context, ObjectFactory.InitBundle params) {}

    @Override
    public boolean isEnabled() {
        return false;
    }
}
