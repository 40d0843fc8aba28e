// Stand-in for AndroidX WindowInsetsControllerCompat: g1 on Android 11+, f1_2 before.
package g0

import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

class g1(val window: Window) : m2.b_2 {
    override fun M(light: Boolean) = set(APPEARANCE_LIGHT_STATUS_BARS, light)

    override fun L(light: Boolean) = set(APPEARANCE_LIGHT_NAVIGATION_BARS, light)

    fun set(flag: Int, on: Boolean) = window.insetsController!!.setSystemBarsAppearance(if (on) flag else 0, flag)
}

class f1_2(val window: Window) : m2.b_2 {
    override fun M(light: Boolean) = set(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)

    override fun L(light: Boolean) = set(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light)

    fun set(flag: Int, on: Boolean) = window.decorView.run {
        systemUiVisibility = if (on) systemUiVisibility or flag else systemUiVisibility and flag.inv()
    }
}
