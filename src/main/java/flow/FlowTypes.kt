package flow

/**
 * V1 gets the PG response from the payment app, V2 from the pay API.
 */
enum class FlowTypes {
    V1,
    V2;

    companion object {
        @JvmStatic
        fun fromName(name: String): FlowTypes = valueOf(name)
    }
}
