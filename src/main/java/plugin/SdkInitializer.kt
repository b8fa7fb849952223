/*
 * Checks that the payment app is signed with an expected certificate and then binds to its
 * merchant service, reporting failures back as JSON strings through the connection.
 * bindMerchantService returns at once with a null callback when no factory exists; otherwise it
 * logs an event attempt and moves the rest of the work onto an IO coroutine. There a new
 * AppServiceConnection wraps the factory, request and callback, checkSignature gates the bind, and
 * the bind loop stops on the first success or answers with SERVICE_NOT_BOUND.
 */
package plugin

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import app.bridge.AppServiceConnection
import app.bridge.BridgeRequest
import app.bridge.FailureReason
import app.network.NetworkException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONObject
import payment.device.PaymentClient
import payment.device.ServiceRegistry
import java.security.MessageDigest

/**
 * Verifies the payment app's signature and binds to its merchant service.
 *
 * @param callback receives null when no object factory is available
 */
fun bindMerchantService(
  objectFactory: ObjectFactory?,
  request: BridgeRequest,
  callback: (String?) -> Unit) {
  if (objectFactory == null) {
    // SDK_EXCEPTION event; sending always fails here and is only logged.
    mapOf("sdkExceptionType" to "NULL_OBJECT_FACTORY")
    try {
      throw NetworkException(
        "PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?"
      )
    } catch (e: Exception) {
      Logger.debug("EventDebug", "error in send event")
    }
    // Callers get null only in this no-factory case, because no connection exists yet to carry a
    // JSON response.
    callback(null)
    return
  }

  // APP_COMM_STARTED event; sending always fails here and is only logged.
  mapOf("request" to request.payload)
  try {
    throw NetworkException(
      "PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?"
    )
  } catch (e: Exception) {
    Logger.debug("EventDebug", "error in send event")
  }
  // The signature lookup and the repeated bind calls run on the IO dispatcher, so this function
  // returns before any response is sent.
  CoroutineScope(Dispatchers.IO).launch {
    val appServiceConnection = AppServiceConnection(objectFactory, request, callback)
    if (!checkSignature(appServiceConnection.objectFactory)) {
      // A rejected signature answers {"result":false,"failureReason":"SIGNATURE_MISMATCH"}, and no
      // bind is attempted.
      appServiceConnection.sendResponse(
        JSONObject()
          .apply {
            put("result", false)
            put("failureReason", FailureReason.SIGNATURE_MISMATCH.name)
          }
          .toString()
      )
      return@launch
    }
    val serviceIntent = Intent()
    serviceIntent.action = "com.valdano.app.remote.service.MERCHANTSERVICE"
    // The explicit component uses the package name reported by ServiceRegistry, so the intent can
    // reach only that app's service class.
    serviceIntent.component =
      ComponentName(
        ServiceRegistry.packageNameOf(appServiceConnection.objectFactory),
        "com.valdano.app.external.sdksupport.MerchantService"
      )
    serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // try binding the service again, up to 21 attempts in total.
    for (i in 0..20) {
      try {
        // A false status moves straight to the next attempt with no pause, while a thrown
        // exception ends the loop after sending a single failure response.
        val status = appServiceConnection.bindService(serviceIntent)
        if (status) {
          Logger.info("SdkToApp", "binded, $i, ${Thread.currentThread().name}")
          return@launch
        } else {
          continue
        }
      } catch (e: Exception) {
        appServiceConnection.sendResponse(
          JSONObject()
            .also {
              it.put("result", false)
              it.put("failureReason", FailureReason.SERVICE_NOT_BOUND.name)
              // When the exception has no message, return@also leaves the lambda early, so the
              // response keeps only result and failureReason.
              it.put("failureExceptionMessage", e.message ?: return@also)
            }
            .toString()
        )
        Logger.info("SdkToApp", "not able to bind. communication is not possible")
        return@launch
      }
    }
    // every attempt was refused
    appServiceConnection.sendResponse(
      JSONObject().apply {
        put("result", false)
        put("failureReason", FailureReason.SERVICE_NOT_BOUND.name)
      }.toString()
    )
  }
}

/**
 * Hashes the first signing certificate of the package named by ServiceRegistry with SHA-1, encodes
 * it as Base64 and returns true only when it equals one of three fixed digests; any exception,
 * such as an unknown package, gives false.
 */
fun checkSignature(objectFactory: ObjectFactory): Boolean {
  var isValid = false
  try {
    val packageName = ServiceRegistry.packageNameOf(objectFactory)
    // From Android P the certificate comes from signingInfo.apkContentsSigners, and older versions
    // use the signatures array; either way only index 0 is checked, and an empty array throws and
    // is caught below.
    val info =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ObjectFactory.context
          .packageManager
          .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
          .run { signingInfo.apkContentsSigners[0] }
      } else {
        ObjectFactory.context.packageManager
          .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
          .run { signatures[0] }
      }
    val md = MessageDigest.getInstance("SHA-1")
    md.update(info.toByteArray())
    // A SHA-1 digest is 20 bytes, so the NO_WRAP Base64 string is always 28 characters long, the
    // same length as each accepted value.
    val signature = Base64.encodeToString(md.digest(), Base64.NO_WRAP)

    // a missing client makes the check fail
    objectFactory.get(PaymentClient::class.java)!!
    isValid =
      when (signature) {
        "0aYrwn6Wrr67g9zdoDq/ImCVAys=",
        -> {
          true
        }
        "TlC27Rq6uUWXaL/A2RDdGlMWuX8=",
        -> true
        "su9lJtCZUUoHLz+lpRyGVNv/paA=", -> true
        else -> false
      }
  } catch (ex: Exception) {
    isValid = false
  }
  return isValid
}
