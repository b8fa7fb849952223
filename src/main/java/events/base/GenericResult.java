/*
 * Declares a generic final subclass of SdkContextBase with no members; its parameter T is unused.
 */
package events.base;

public final class GenericResult<T> extends SdkContextBase {}
