/*
 * Runs one MainActivity transition chosen by kind. Kind 0 reloads the app only while offline, 1
 * marks the page loaded and 2 marks the content ready, each before calling hideSplash.
 * RetryClickListener reloads the app on a tap.
 */
package controller

import android.view.View
import ir.talrolor.ezpay.MainActivity

class ActivityAction(val kind: Int, val activity: MainActivity) : Runnable {
    override fun run() = with(activity) {
        when (kind) {
            0 -> if (offline) {
                pageLoaded = true
                loadApp()
            }
            1 -> {
                pageLoaded = true
                hideSplash()
            }
            2 -> {
                contentReady = true
                hideSplash()
            }
        }
    }
}

class RetryClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) = activity.loadApp()
}
