/*
 * Flow V2's view model runs pgPaymentCall on an IO coroutine and hands a 2xx body to the shared
 * handleApiResponse. A thrown exception or any other status becomes an Error view state with the
 * progress hidden.
 */
package payment

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import plugin.ObjectFactory
import state.B2bPgApiResponse
import state.B2bPgViewState

/**
 * Flow V2: the PG response comes from the pay API.
 */
class B2bPgV2ViewModel(objectFactory: ObjectFactory, payPageContext: Bundle?) :
    B2bPgBaseViewModel(objectFactory, payPageContext) {

    override fun startPgApiCall() {
        // The API client refuses the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val apiResponse = try {
                pgPaymentCall()
            } catch (e: Exception) {
                // An exception without a message still gives text, taken from its toString.
                postError(e.message ?: e.toString())
                return@launch
            }
            // Example: a 404 with body nf posts Error("HTTP 404: nf"), while a 200 without a body
            // is parsed as "" and becomes a ParseError.
            if (apiResponse.isSuccessful) handleApiResponse(apiResponse.body.orEmpty())
            else postError("HTTP ${apiResponse.statusCode}: ${apiResponse.body.orEmpty()}")
        }
    }

    /** A failed call ends the flow as an error. */
    private fun postError(message: String) {
        // These values are posted, not set, because this runs off the main thread.
        progressVisible.postValue(false)
        viewState.postValue(B2bPgViewState.ApiResponse(B2bPgApiResponse.Error(message)))
    }

    class Factory(private val objectFactory: ObjectFactory, private val payPageContext: Bundle?) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            B2bPgV2ViewModel(objectFactory, payPageContext) as T
    }
}
