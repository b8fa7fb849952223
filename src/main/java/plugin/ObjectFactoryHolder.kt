/*
 * Keeps the ObjectFactory handed over by attach for later reads, and reports itself enabled
 * unconditionally; reading objectFactory before attach throws.
 */
package plugin

import java.util.concurrent.atomic.AtomicLong

class ObjectFactoryHolder : Plugin {
    lateinit var objectFactory: ObjectFactory

    override fun attach(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isEnabled(): Boolean {
        return true
    }

    companion object {
        private val counter = AtomicLong()
    }
}
