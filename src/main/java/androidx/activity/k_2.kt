package androidx.activity

import android.view.View
import ir.talrolor.ezpay.MainActivity

class k_2(val kind: Int, val activity: MainActivity) : Runnable {
    override fun run() {
        when (kind) {
            7 -> activity.splash.overlay.visibility = View.GONE
        }
    }
}
