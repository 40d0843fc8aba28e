/*
 * Plays the splash intro and reports when it ends. SplashLayoutListener waits for the first layout
 * so that widths are real, centers the logo, shifts the text left by half its width and fades the
 * logo in over 400 ms. SplashEndAction step 1 slides both views back to their layout positions.
 * Step 2 is chained only from the logo's end action, so it runs once; it sets finished and runs
 * the ActivityAction.
 */
package controller

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout

class SplashController(
    val overlay: ConstraintLayout,
    val logo: ImageView,
    val textContainer: LinearLayout,
    val noInternet: LinearLayout,
    val action: ActivityAction
) {
    var finished = false

    fun fadeOut() {
        for (view in listOf(overlay, logo, textContainer)) view.animate().cancel()
    }
}

class SplashEndAction(val splash: SplashController, val interpolator: DecelerateInterpolator, val step: Int) : Runnable {
    override fun run() = with(splash) {
        when (step) {
            1 -> {
                textContainer.visibility = View.VISIBLE
                textContainer.animate().translationX(0f).alpha(1f).setDuration(400L).setInterpolator(interpolator).start()
                logo.animate().translationX(0f).setDuration(400L).setInterpolator(interpolator)
                    .withEndAction(SplashEndAction(splash, interpolator, 2)).start()
            }
            2 -> {
                finished = true
                action.run()
            }
        }
    }
}

class SplashLayoutListener(val logoParent: View, val splash: SplashController) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
        // Removed first so that later layout passes do not restart the intro.
        logoParent.removeOnLayoutChangeListener(this)
        val logo = splash.logo
        val textContainer = splash.textContainer
        // With a parent width of 1080, a logo left of 100 and a logo width of 200, this gives 540
        // − 200 = 340, which puts the logo's center at 540.
        logo.translationX = logoParent.width / 2f - (logo.width / 2f + logo.left)
        textContainer.translationX = -textContainer.width / 2f
        val interpolator = DecelerateInterpolator()
        logo.animate().alpha(1f).setDuration(400L).setInterpolator(interpolator).withLayer()
            .withEndAction(SplashEndAction(splash, interpolator, 1)).start()
    }
}
