/*
 * Hosts a WebView that runs a remote web front end, with a native splash overlay that stays up
 * until the page reports both loaded and content-ready. onCreate wires the WebView, its clients,
 * the JavaScript bridge, download and media-permission handlers and an SMS controller, then starts
 * the splash animation and calls loadApp. loadApp loads the URL only when the active network has
 * internet capability. The flags pageLoaded, contentReady, offline and networkLoaded are shared
 * state: onCreate resets them, loadApp and hideSplash read them, and the actions handed to the
 * clients receive this activity. Lifecycle callbacks register and unregister the SMS receiver and
 * pass visibility and configuration changes to the bridge.
 */
package ir.talrolor.ezpay

import android.Manifest
import android.annotation.SuppressLint
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.tosansoha.ezpay.R

import media.MediaPermissionCallback
import media.MediaPermissionHandler

import java.security.KeyStore

import controller.ActivityAction
import controller.NotificationPermissionCallback
import controller.SmsOtpController
import controller.SplashController
import controller.SplashHideTask
import controller.SplashEndAction
import controller.SplashLayoutListener
import controller.RetryClickListener

import bridge.BridgeInitTask
import bridge.JsBridge

import web.AppWebChromeClient
import web.AppWebViewClient
import web.DownloadHandler
import web.DownloadListenerAdapter
import web.FileChooserLauncher

import webview.WebViewConfigurator

class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var fileChooser: FileChooserLauncher
    /**
     * hideSplash acts only when this and contentReady are both true; loadApp also reads it to
     * decide whether to show the no-internet layout.
     */
    var pageLoaded = false
    var contentReady = false
    var offline = false
    /**
     * Set once loadApp starts a load, so every later loadApp call returns at once and the page is
     * never loaded twice.
     */
    var networkLoaded = false
    /**
     * Time of the last back press that showed the toast; a second press less than
     * BACK_PRESS_INTERVAL (2000 ms) later leaves the app.
     */
    var lastBackPressTime = 0L
    val BACK_PRESS_INTERVAL = 2000L
    lateinit var downloadHandler: DownloadHandler
    lateinit var mediaPermissionHandler: MediaPermissionHandler
    lateinit var smsOtpController: SmsOtpController


    lateinit var splash: SplashController
    lateinit var bridge: JsBridge
    /**
     * True only when the stored string is exactly "true" and the Android keystore holds the key
     * alias; any keystore error counts as false.
     */
    var biometricEnabled = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Removes these two keys on every creation, so values saved by an earlier run are not
        // seen; apply writes them asynchronously.
        getSharedPreferences("app_state", MODE_PRIVATE).edit()
            .remove("biometric_session_done")
            .remove("backgrounded_at")
            .apply()

        mediaPermissionHandler = MediaPermissionHandler().apply {
            activity = this@MainActivity
            permissions = arrayOf()
            // Result launchers must be registered before the activity reaches STARTED, so this
            // happens in onCreate.
            launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(),
                MediaPermissionCallback(15, this)
            )
        }
        fileChooser = FileChooserLauncher(this, 17)

        setContentView(R.layout.activity_main)

        // Only valid after setContentView; the SMS controller, bridge and download handler below
        // all take this instance.
        webView = findViewById(R.id.webView)

        smsOtpController = SmsOtpController(this, webView)
        // The && short-circuits, so the keystore is opened only when the preference is "true".
        biometricEnabled = getSharedPreferences("app_state", MODE_PRIVATE)
            .getString("biometric_enabled", "false") == "true"
                && try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                .containsAlias("ezpay_biometric_key")
        } catch (_: Exception) { false }

        // Both branches give the status and navigation bars colorPrimary with light icons; only
        // this branch also paints the WebView background, so no white page shows under the bars.
        if (biometricEnabled) {
            val primary = ContextCompat.getColor(this, R.color.colorPrimary)
            webView.setBackgroundColor(primary)
            window.statusBarColor    = primary
            window.navigationBarColor = primary
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = false
            ctrl.isAppearanceLightNavigationBars = false
        } else {
            val primary = ContextCompat.getColor(this, R.color.colorPrimary)
            window.statusBarColor    = primary
            window.navigationBarColor = primary
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = false
            ctrl.isAppearanceLightNavigationBars = false
        }

        splash = SplashController(
            findViewById<ConstraintLayout>(R.id.splashOverlay),
            findViewById<ImageView>(R.id.splash_logo),
            findViewById<LinearLayout>(R.id.text_container),
            findViewById<LinearLayout>(R.id.no_internet_layout),
            ActivityAction(0, this)
        )

        bridge = JsBridge(this, webView, smsOtpController)

        // Sets the bridge's theme fields as a group under its lock. The colour drops the alpha
        // byte, e.g. 0xFF1A2B3C and 0xFFFFFF gives "#1A2B3C"; BridgeInitTask is then queued for
        // the UI thread.
        if (biometricEnabled) {
            synchronized(bridge) {
                val hex = String.format("#%06X", ContextCompat.getColor(this, R.color.colorPrimary) and 0xFFFFFF)
                bridge.splashThemeActive = true
                bridge.hasStatusBarColor = true
                bridge.statusBarColor = hex
                bridge.navigationBarColor = hex
                bridge.hasNavigationBarColor = true
                runOnUiThread(BridgeInitTask(bridge, 2))
            }
        }


        downloadHandler = DownloadHandler(this, webView)

        // Interfaces must be added before loadUrl, since WebView exposes them to pages loaded
        // after the call.
        webView.addJavascriptInterface(bridge, "AndroidBridge")
        webView.addJavascriptInterface(downloadHandler, "AndroidDownloader")


        // The same action instances go to both the configurator and the WebViewClient.
        val pageLoadedAction = ActivityAction(1, this)
        val contentReadyAction = ActivityAction(2, this)
        val webViewConfigurator = WebViewConfigurator(
            this,
            webView,
            fileChooser,
            downloadHandler,
            mediaPermissionHandler,
            pageLoadedAction,
            contentReadyAction
        )

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled only for this WebView.
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled                 = true
            domStorageEnabled                 = true
            databaseEnabled                   = true
            loadWithOverviewMode              = true
            useWideViewPort                   = true
            cacheMode                         = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture  = false
            // Remote content debugging is turned on only for debuggable builds.
            if (0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
        webView.webViewClient   = AppWebViewClient(this,
            pageLoadedAction,
            contentReadyAction)
        webView.webChromeClient = AppWebChromeClient(fileChooser, mediaPermissionHandler)
        webView.setDownloadListener(DownloadListenerAdapter(webViewConfigurator))


        val notificationLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(),
            NotificationPermissionCallback(18)
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the prompt is shown only
        // when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        findViewById<Button>(R.id.retry_button).setOnClickListener(RetryClickListener(this))

        // Reset before the splash starts and loadApp runs, so no stale state survives recreation.
        pageLoaded   = false
        contentReady = false
        offline      = false
        networkLoaded = false

        splash.finished = false
        splash.fadeOut()
        val overlay = splash.overlay
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f
        splash.noInternet.visibility = View.GONE
        val logo = splash.logo
        logo.alpha = 0f
        val textContainer = splash.textContainer
        textContainer.alpha = 0f
        textContainer.visibility = View.INVISIBLE
        // When the parent is already measured, sizes are known now; otherwise SplashLayoutListener
        // waits for layout.
        val logoParent = logo.parent as View
        if (logoParent.isLaidOut && !logoParent.isLayoutRequested) {
            // Center the logo horizontally, then fade it in
            logo.translationX = logoParent.width / 2f - (logo.width / 2f + logo.left)
            // Moves the text container left by half its own width.
            textContainer.translationX = -textContainer.width / 2f
            val interpolator = DecelerateInterpolator()
            logo.animate().alpha(1f).setDuration(400L).setInterpolator(interpolator).withLayer()
                .withEndAction(SplashEndAction(splash, interpolator, 1)).start()
        } else {
            logoParent.addOnLayoutChangeListener(SplashLayoutListener(logoParent, splash))
        }

        // Called last, after the splash state is in place, because loadApp may change the
        // no-internet view.
        loadApp()
    }

    override fun onBackPressed() {
        // Walks the WebView history unless the bridge has set backIntercepted.
        if (webView.canGoBack() && !bridge.backIntercepted) {
            webView.goBack()
        } else {
            val now = System.currentTimeMillis()
            // Example: presses at 10000 and 11500 ms differ by 1500 < 2000, so the activity exits;
            // 3000 ms apart only shows the toast again.
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL) {
                super.onBackPressed()
                // Closes every activity in this task with the same affinity, not just this one.
                finishAffinity()
            } else {
                lastBackPressTime = now
                Toast
                    .makeText(this, "برای خروج دوباره دکمه بازگشت را بزنید", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    fun loadApp() {
        if (networkLoaded) return

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities gives false.
        val hasInternet = cm.run {
            activeNetwork?.let { getNetworkCapabilities(it) }
        }?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

        if (hasInternet) {
            networkLoaded = true

            // API 30 and above use getInstallSourceInfo, older levels use the deprecated call.
            // Known installer packages map to short labels, null maps to "direct", any other name
            // passes through unchanged, and any exception gives "unknown".
            val installSource: String = try {
                val pkgManager = packageManager
                val pkgName    = packageName
                val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pkgManager.getInstallSourceInfo(pkgName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pkgManager.getInstallerPackageName(pkgName)
                }
                when (installer) {
                    "com.farsitel.bazaar"  -> "cafebazaar"
                    "ir.mservices.market"  -> "myket"
                    "com.android.vending"  -> "googleplay"
                    "com.amazon.venezia"   -> "amazon"
                    "ir.tgbs.android.iran" -> "charkhoneh"
                    null                   -> "direct"
                    else                   -> installer
                }
            } catch (_: Exception) {
                "unknown"
            }

            // The builder encodes the label as the install_source query parameter.
            val urlWithSource = Uri.parse("https://app.ezpay.ir")
                .buildUpon()
                .appendQueryParameter("install_source", installSource)
                .build()
                .toString()

            webView.loadUrl(urlWithSource)
        } else {
            // Marks the app offline; the no-internet layout with a fully visible logo and text is
            // shown only if pageLoaded is already true.
            offline = true
            if (pageLoaded) {
                splash.fadeOut()
                splash.logo.alpha = 1f
                splash.textContainer.alpha = 1f
                splash.noInternet.visibility = View.VISIBLE
            }
        }
    }

    fun hideSplash() {
        // Needs both flags, so whichever of the two is set last triggers the fade; SplashHideTask
        // runs 500 ms later.
        if (pageLoaded && contentReady) {
            splash.fadeOut()
            webView.postDelayed(SplashHideTask(7, this), 500)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration happens only when it is not already registered and the activity is neither
        // finishing nor destroyed.
        if (::smsOtpController.isInitialized) {
            val activity = smsOtpController.activity
            if (!smsOtpController.receiverRegistered && !activity.isFinishing && !activity.isDestroyed) {
                // The SMS Retriever broadcast comes from Play services, so the receiver is
                // exported but guarded by the sender permission.
                val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                try {
                    val receiver = smsOtpController.smsReceiver
                    ContextCompat.registerReceiver(activity, receiver, filter,
                        "com.google.android.gms.auth.api.phone.permission.SEND", null, ContextCompat.RECEIVER_EXPORTED)
                    smsOtpController.receiverRegistered = true
                } catch (_: RuntimeException) {
                    // A failed registration leaves the flag false, so the next onStart tries
                    // again.
                    smsOtpController.receiverRegistered = false
                }
            }
        }
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so the receiver lives only while the activity is
        // started.
        if (::smsOtpController.isInitialized) smsOtpController.unregisterReceiver()
        super.onStop()
    }

    override fun onDestroy() {
        if (::smsOtpController.isInitialized) {
            smsOtpController.unregisterReceiver()
            // Clears the controller's active flag.
            smsOtpController.active = false
        }
        // Runs only when the activity is really finishing, not on recreation; the page hook is
        // called only if it is defined, and its result is ignored.
        if (::webView.isInitialized && isFinishing) {
            webView.evaluateJavascript(
                "window.onAppClose && window.onAppClose()", null)
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the bridge's bar colours after a configuration change.
        if (::bridge.isInitialized) bridge.applySystemBars()
    }

    override fun onPause() {
        // Tells the bridge the app is leaving the foreground; onResume sets it back to visible.
        if (::bridge.isInitialized) bridge.setAppVisible(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::bridge.isInitialized) bridge.setAppVisible(true)
    }

}
