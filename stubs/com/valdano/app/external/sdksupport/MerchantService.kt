/*
 * Stand-in for the payment app's MerchantService (another program, not part of this SDK), for
 * tests and the start only. Its binder takes a request as two strings (method name, JSON payload)
 * and answers one JSON string built from that request: {"result": true, "method": .., "request": ..}.
 */
package com.valdano.app.external.sdksupport

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.json.JSONObject

class MerchantService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val method = data.readString()
            val request = JSONObject(data.readString() ?: "{}")
            reply?.writeString(JSONObject().put("result", true).put("method", method).put("request", request).toString())
            return true
        }
    }
}
