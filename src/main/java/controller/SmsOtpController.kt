/*
 * Passes a one-time code from SMS Retriever broadcasts into the page. The receiver acts only while
 * active is set, which JsBridge.startSmsListener does, and only on a SUCCESS status. It then sends
 * the first isolated run of 4 to 8 digits to window.onOtpReceived. Because unregisterReceiver
 * checks receiverRegistered, repeated calls do nothing.
 */
package controller

import android.app.Activity
import android.content.*
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsOtpController(val activity: Activity, val webView: WebView) {
    var receiverRegistered = false
    @Volatile var active = false

    val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            if (!active || status?.statusCode != CommonStatusCodes.SUCCESS) return
            // The lookarounds forbid neighbouring digits: "Your code: 482913" yields 482913, while
            // an 11-digit run yields no match, which returns early.
            val code = Regex("(?<!\\d)\\d{4,8}(?!\\d)").find(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty())?.value ?: return
            webView.evaluateJavascript("window.onOtpReceived && window.onOtpReceived('$code')", null)
        }
    }

    fun unregisterReceiver() {
        if (receiverRegistered) {
            activity.unregisterReceiver(smsReceiver)
            receiverRegistered = false
        }
    }
}
