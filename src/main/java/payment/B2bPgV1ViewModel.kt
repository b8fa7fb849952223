/*
 * Flow V1's view model runs fetchString's text through the shared handleApiResponse on an IO
 * coroutine, and its Factory builds it for a ViewModelProvider.
 */
package payment

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import plugin.ObjectFactory

/**
 * Flow V1: the PG response comes from the payment app's merchant service.
 */
class B2bPgV1ViewModel(objectFactory: ObjectFactory, payPageContext: Bundle?) :
    B2bPgBaseViewModel(objectFactory, payPageContext) {

    override fun startPgApiCall() {
        CoroutineScope(Dispatchers.IO).launch {
            // handleApiResponse posts its LiveData values, so it may run on this IO thread.
            handleApiResponse(fetchString())
        }
    }

    class Factory(private val objectFactory: ObjectFactory, private val payPageContext: Bundle?) :
        ViewModelProvider.Factory {
        /**
         * The cast is unchecked: any requested class gets a B2bPgV1ViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            B2bPgV1ViewModel(objectFactory, payPageContext) as T
    }
}
