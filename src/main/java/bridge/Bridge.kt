package bridge

import app.bridge.BridgeRequest
import org.json.JSONObject
import plugin.ObjectFactory

object Bridge {
    /** Asks the payment app whether one-click pay of the amount is possible for the sub-entity. */
    class Timed(objectFactory: ObjectFactory, subEntityId: String, amount: Long) : BridgeRequest(
        "isOneClickPayPossible",
        JSONObject().put("subEntityId", subEntityId).put("amountToCheck", amount).toString()
    )
}
