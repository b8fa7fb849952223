/*
 * Declares a final subclass of SdkContextBase that adds nothing of its own.
 */
package events.base;

public final class NetworkErrorEvent extends SdkContextBase {}
