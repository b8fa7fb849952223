package app.bridge

/**
 * Why the payment app's merchant service gave no answer.
 */
enum class FailureReason {
    SERVICE_DISCONNECTED,
    SERVICE_NOT_BOUND,
    SIGNATURE_MISMATCH,
}
