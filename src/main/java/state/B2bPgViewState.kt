/*
 * What the screen does next: act on a PG response, or finish.
 */
package state

import android.os.Bundle

sealed class B2bPgViewState {
    data class ApiResponse(val response: B2bPgApiResponse) : B2bPgViewState()

    data class Finish(val message: String?, val cancelled: Boolean?, val bundle: Bundle?) : B2bPgViewState()
}
