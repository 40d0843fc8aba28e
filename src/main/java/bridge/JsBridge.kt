/*
 * Lets page JavaScript set system bar colors, claim back presses and start SMS code listening, and
 * reports app visibility back to the page. The color setters run on the WebView's JavaScript
 * thread. Each one stores its value under the bridge's lock and posts a BridgeInitTask of kind 2,
 * which applies both colors on the UI thread through applySystemBars.
 */
package bridge

import android.app.Activity
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import controller.SmsOtpController

class JsBridge(val activity: Activity, val webView: WebView, val smsOtpController: SmsOtpController) {
    var splashThemeActive = false
    /**
     * Each has-flag records that the page sent a color, so applySystemBars never parses the empty
     * default string.
     */
    var hasStatusBarColor = false
    @JvmField var statusBarColor = ""
    var hasNavigationBarColor = false
    @JvmField var navigationBarColor = ""
    @JvmField @Volatile var backIntercepted = false

    @JavascriptInterface
    fun setStatusBarColor(color: String) = synchronized(this) {
        statusBarColor = color
        hasStatusBarColor = true
        activity.runOnUiThread(BridgeInitTask(this, 2))
    }

    @JavascriptInterface
    fun setNavigationBarColor(color: String) = synchronized(this) {
        navigationBarColor = color
        hasNavigationBarColor = true
        activity.runOnUiThread(BridgeInitTask(this, 2))
    }

    @JavascriptInterface
    fun setBackIntercepted(intercepted: Boolean) {
        backIntercepted = intercepted
    }

    @JavascriptInterface
    fun startSmsListener() {
        // Set before the retriever starts, so a message that arrives quickly is not dropped by the
        // receiver's active check.
        smsOtpController.active = true
        SmsRetriever.getClient(activity).startSmsRetriever()
    }

    /**
     * Reads both pairs under the same lock the setters hold, so a color is never applied without
     * its flag or the reverse.
     */
    fun applySystemBars() = synchronized(this) {
        if (hasStatusBarColor) activity.window.statusBarColor = Color.parseColor(statusBarColor)
        if (hasNavigationBarColor) activity.window.navigationBarColor = Color.parseColor(navigationBarColor)
    }

    fun setAppVisible(visible: Boolean) =
        webView.evaluateJavascript("window.onAppVisibilityChange && window.onAppVisibilityChange($visible)", null)
}

class BridgeInitTask(val bridge: JsBridge, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> bridge.applySystemBars()
        }
    }
}
