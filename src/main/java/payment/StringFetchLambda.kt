/*
 * Turns the bindMerchantService callback into a suspending call that returns the delivered string,
 * with null replaced by an empty string.
 */
package payment

import app.bridge.ClassKey
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import plugin.bindMerchantService

internal suspend fun B2bPgBaseViewModel.fetchString(): String {
    return suspendCoroutine { continuation ->
        bindMerchantService(objectFactory, ClassKey.forClass(objectFactory)) { s ->
            continuation.resume(s.orEmpty())
        }
    }
}
