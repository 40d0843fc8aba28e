/*
 * Hides the splash overlay with GONE when kind is 7; any other kind does nothing.
 */
package controller

import android.view.View
import ir.talrolor.ezpay.MainActivity

class SplashHideTask(val kind: Int, val activity: MainActivity) : Runnable {
    override fun run() {
        when (kind) {
            7 -> activity.splash.overlay.visibility = View.GONE
        }
    }
}
