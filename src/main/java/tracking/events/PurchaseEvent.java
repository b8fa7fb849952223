/*
 * Declares a final subclass of SdkContextBase that adds no members of its own.
 */
package tracking.events;

import events.base.SdkContextBase;

public final class PurchaseEvent extends SdkContextBase {}
