package app.bridge

/**
 * A call to the payment app's merchant service: the method's name and its JSON payload.
 */
open class BridgeRequest(val name: String, val payload: String)
