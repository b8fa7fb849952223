/*
 * Declares a final subclass of SdkContextBase with an empty body, relying entirely on the base
 * class.
 */
package analytics.events;

import events.base.SdkContextBase;

public final class ErrorEvent extends SdkContextBase {
}
