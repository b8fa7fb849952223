package app.bridge

/**
 * Why the payment app's merchant service gave no answer, by code.
 */
enum class FailureReason(val code: Int) {
    SERVICE_DISCONNECTED(1),
    SERVICE_NOT_BOUND(2),
    SIGNATURE_MISMATCH(3);

    companion object {
        @JvmStatic
        fun of(code: Int): String = values().first { it.code == code }.name
    }
}
