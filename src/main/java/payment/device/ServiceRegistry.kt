package payment.device

import plugin.ObjectFactory

/**
 * The parts that the payment screen registers while it runs, by name, and the payment app whose
 * merchant service the SDK binds.
 */
object ServiceRegistry {
    @JvmField
    val services: MutableMap<String, Any> = mutableMapOf()

    @JvmStatic
    fun register(objectFactory: ObjectFactory) {
        services["ObjectFactory"] = objectFactory
    }

    @JvmStatic
    fun release(objectFactory: ObjectFactory) {
        services.remove("ObjectFactory", objectFactory)
    }

    /** True when the named part is registered and its store already holds this value under key. */
    @JvmStatic
    fun isRegistered(value: Any?, name: String, key: String): Boolean =
        services.containsKey(name) && ObjectFactory.getByKey(key) === value

    @JvmStatic
    fun packageNameOf(objectFactory: ObjectFactory): String = "com.valdano.app"
}
