package com.valdano.intent.sdk.bridges.models

/**
 * The page's context and callback id of an app intent that waits for the app's result.
 */
data class WebIntentData(val context: String?, val callback: String?)
