package launch;

/**
 * Enumerates the possible outcomes of launching an app intent.
 */
@SuppressWarnings("unused")
public enum LaunchResult {

    /**
     * The app intent was launched successfully.
     */
    APP_INTENT_LAUNCH_SUCCESS,

    /**
     * The result was OK.
     */
    RESULT_OK,

    /**
     * An unexpected exception occurred.
     */
    GENERIC_EXCEPTION,

    /**
     * The app intent could not be launched.
     */
    APP_INTENT_LAUNCH_FAILED,

    /**
     * The result was cancelled.
     */
    RESULT_CANCELLED

}
