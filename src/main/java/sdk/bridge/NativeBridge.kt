/*
 * Lets a WebView page list installed UPI apps, ask the host to launch an app intent, and check
 * whether one-click pay is possible. Each bridge method parses its string arguments and passes the
 * result to the EventSink stored by attach. On failure, the method builds a Base64 JSON error with
 * ErrorResponse.encodeError and sends it to the sink's logEvent along with the page's callback id.
 * attach must run before any bridge call, because callback and objectFactory start null and
 * getAllUPIApps fails without a factory. The three request methods catch Exception themselves, so
 * errors reach the page only through the sink.
 */
package sdk.bridge

import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import app.network.AppInfo
import app.network.NetworkException
import launch.LaunchResult
import logging.Logger
import logging.sink.EventSink
import org.json.JSONArray
import org.json.JSONObject
import payment.device.EventSender
import payment.device.PackageUtils
import payment.device.PaymentClient
import plugin.ObjectFactory
import plugin.Plugin
import java.nio.charset.Charset

class NativeBridge : Plugin {

  /**
   * Read in attach from the init bundle's "bridgeCallback" entry, and every use goes through ?.,
   * so while it is null, results and errors are silently dropped.
   */
  @JvmField
  var callback: EventSink? = null

  /**
   * getAllUPIApps needs this to query activities and app versions, and it stays null until attach
   * runs.
   */
  @JvmField
  var objectFactory: ObjectFactory? = null

  /**
   * Does no parsing: it logs the raw response and forwards it unchanged to the sink's logMessage.
   */
  @JavascriptInterface
  fun onTransactionComplete(paymentResponse: String?) {
    val line = "onTransactionComplete: paymentResponse = {$paymentResponse}"
    Logger.debug("NativeSDK", line)
    callback?.logMessage(paymentResponse)
  }

  @JavascriptInterface
  fun getAllUPIApps(request: String?, callbackId: String?) {

    Logger.info(
      "NativeSDK",
      "get upi apps bridge called"
    )

    try {

      val logMetaData: MutableMap<String, Any> = mutableMapOf(
        "context" to (request ?: ""),
        "callback" to (callbackId ?: "")
      )

      sendEvent(
        "BRIDGE_GET_UPI_APPS_STARTED",
        logMetaData
      )

      // Throwing here sends a missing factory down the catch path, so the page gets a
      // GENERIC_EXCEPTION error rather than an empty list.
      val currentObjectFactory = this.objectFactory ?: throw Exception("objectFactory is null!")

      // Collect every installed app that can handle the UPI intent
      val intent = Intent()
      intent.data = PaymentClient.PaymentUris.payUri
      val resolveInfos = PackageUtils.queryIntentActivities(currentObjectFactory, intent)
      val appsList = ArrayList<AppInfo>()
      val appContext = ObjectFactory.context
      // If either the context or the query result is null, appsList stays empty and the page
      // receives "[]" in Base64 as a normal success.
      if (appContext != null && resolveInfos != null) {
        val packageManager = appContext.packageManager
        for (resolveInfo in resolveInfos) {
          val activityInfo = resolveInfo.activityInfo
          val packageName = activityInfo.packageName
          val applicationName = packageManager.getApplicationLabel(activityInfo.applicationInfo).toString()
          appsList.add(
            AppInfo(
              packageName,
              applicationName,
              PackageUtils.getAppVersion(currentObjectFactory, packageName)
            )
          )
        }
      }

      val appsArray = JSONArray()
      for (upiApp in appsList) {
        val appObject = JSONObject()
        appObject.put("packageName", upiApp.packageName)
        appObject.put("appName", upiApp.applicationName)
        // The version is always stored as a string, whatever type getAppVersion returns.
        appObject.put(
          "appVersion",
          upiApp.appVersion.toString()
        )
        appsArray.put(appObject)
      }

      val appsData = appsArray.toString().toByteArray(Charset.forName("UTF-8"))
      // NO_WRAP keeps the Base64 output free of line breaks, so it can be handed to the page as a
      // single string.
      val encodedResults: String? = Base64.encodeToString(appsData, Base64.NO_WRAP)

      // On the success path the error slot is null and the encoded list goes last, and the catch
      // block swaps these two.
      callback?.logEvent(
        callbackId,
        null,
        null,
        request,
        encodedResults
      )

      val successBackwardMetaData: MutableMap<String, Any> = mutableMapOf(
        "result" to "SUCCESS",
        "response" to (encodedResults ?: "")
      )

      sendEvent(
        "BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED",
        successBackwardMetaData
      )

    } catch (exception: Exception) {

      val errorBackwardsMetaData: MutableMap<String, Any> = mutableMapOf(
        "result" to "FAILED",
        "response" to (exception.localizedMessage ?: "")
      )

      sendEvent(
        "BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED",
        errorBackwardsMetaData
      )

      val errorEncodedErrorContext: String =
        ErrorResponse.encodeError(
          code = LaunchResult.GENERIC_EXCEPTION,
          message = exception.message
        )

      Logger.info(
        "NativeSDK",
        "error in get all upi apps : ${exception.localizedMessage}"
      )

      callback?.logEvent(
        callbackId,
        errorEncodedErrorContext,
        null,
        request,
        null
      )
    }
  }

  @JavascriptInterface
  fun invokeAppIntent(context: String?, request: String?, callback: String?) {
    Logger.info("NativeSDK", "invoke app intent bridge called")
    try {

      // A null or malformed request, or a missing "intentUrl", throws here and reaches the catch
      // block before any event is sent.
      val requestObject = JSONObject(request)
      val intentUrl = requestObject.getString("intentUrl")
      // optString returns "" for an absent key, and a JSON null such as {"targetPackageName":
      // null} comes back as the text "null", which is why both cases are checked.
      val extractedPackage =
        requestObject.optString("targetPackageName")
      // A blank value or the literal "null" means no target package
      val targetPackageName =
        if (extractedPackage.isNullOrBlank() || extractedPackage == "null") null else extractedPackage

      val metaDataObject: MutableMap<String, Any> = mutableMapOf(
        "request" to (request ?: ""),
        "context" to (context ?: ""),
        "callback" to (callback ?: "")
      )

      sendEvent(
        eventName = "BRIDGE_INVOKE_APP_INTENT_STARTED",
        metaData = metaDataObject
      )

      // this.callback is the sink field, while the plain callback argument is the page's callback
      // id that the sink is given.
      this.callback?.logAction(context, intentUrl, targetPackageName, callback)
    } catch (exception: Exception) {

      // Failures are also reported through EventSender with a FAILED status, in addition to the
      // error sent to the sink.
      EventSender.sendIntentResponse("FAILED", exception.localizedMessage)

      val errorEncodedErrorContext: String =
        ErrorResponse.encodeError(code = LaunchResult.GENERIC_EXCEPTION, message = exception.message)

      this.callback?.logEvent(
        callback,
        errorEncodedErrorContext,
        null,
        context,
        null
      )
      Logger.info(
        "NativeSDK",
        "error in invokeAppIntent: ${exception.localizedMessage}"
      )
    }
  }

  @JavascriptInterface
  fun isOneClickPayPossible(context: String?, request: String?, callback: String?) {
    val bridgeName = "isOneClickPayPossible"

    try {
      Logger.info("NativeSDK", "$bridgeName called")

      val jsonObject = JSONObject(request)
      val subEntityId = jsonObject.optString("subEntityId")
      // An absent amount becomes Long.MAX_VALUE and an absent subEntityId becomes "", so only an
      // unparsable request fails.
      val amountToCheck = jsonObject.optLong("amountToCheck", Long.MAX_VALUE)

      this.callback?.logTimedEvent(
        context,
        subEntityId,
        amountToCheck,
        callback
      )

      // SUCCESS only means the sink call returned without throwing; the actual answer is left to
      // the sink.
      val encodedData: MutableMap<String, Any> =
        mutableMapOf("status" to "SUCCESS", "bridgeName" to bridgeName, "result" to "")
      sendEvent("BRIDGE_CALLBACK_SENT", encodedData)
    } catch (exception: Exception) {

      val encodedData: MutableMap<String, Any> =
        mutableMapOf(
          "status" to "FAILED",
          "bridgeName" to bridgeName,
          "result" to (exception.localizedMessage ?: "")
        )
      sendEvent("BRIDGE_CALLBACK_SENT", encodedData)

      // Unlike the other two error paths, this one encodes localizedMessage instead of message.
      val errorEncodedErrorContext: String = ErrorResponse.encodeError(
        code = LaunchResult.GENERIC_EXCEPTION,
        message = exception.localizedMessage
      )

      this.callback?.logEvent(
        callback,
        errorEncodedErrorContext,
        null,
        context,
        null
      )
      Logger.info(
        "NativeSDK",
        "error in isOneClickPayPossible: ${exception.localizedMessage}"
      )
    }
  }

  // Sending an event needs an initialized SDK; here the attempt always fails and the failure is only logged
  private fun sendEvent(eventName: String, metaData: Map<String, Any>) {
    try {
      throw NetworkException("Paylane SDK is not initialized, have you called PhonePeKt.init(...) method before?")
    } catch (exception: Exception) {
      Logger.error("EventDebug", "error in send event")
    }
  }

  /**
   * A bundle entry that is present but not an EventSink makes the cast throw, so attach fails
   * instead of storing a wrong type.
   */
  override fun attach(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
    // A null bundle leaves the sink null, so every sink call above is skipped.
    this.callback = initBundle?.get("bridgeCallback", null) as EventSink?
    this.objectFactory = objectFactory
  }

  /**
   * Always reports the plugin as disabled.
   */
  override fun isEnabled(): Boolean = false
}
