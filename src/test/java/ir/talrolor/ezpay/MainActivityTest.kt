/*
 * Checks MainActivity under Robolectric from the outside. build sets the device network and starts
 * the activity, and idle moves the main looper's clock. Each test drives the WebView clients, the
 * bridge, broadcasts and permission or activity results, then asserts on what the WebView loaded
 * or evaluated. Launch only prints the state after three seconds, using the offline system
 * property.
 */
package ir.talrolor.ezpay

import android.Manifest.permission.*
import android.app.Activity.*
import android.app.DownloadManager
import android.content.Intent
import android.content.res.Configuration
import android.net.*
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import android.view.View
import android.webkit.*
import android.webkit.PermissionRequest.*
import com.google.android.gms.auth.api.phone.SmsRetriever.*
import com.google.android.gms.common.api.Status
import com.tosansoha.ezpay.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.security.*
import java.time.Duration

/**
 * A getter, so each access returns the current test's application.
 */
val app get() = RuntimeEnvironment.getApplication()

// The host's part: a network with internet, as a phone has, or without; then Android starts MainActivity.
fun build(internet: Boolean = true) = app.getSystemService(ConnectivityManager::class.java)!!.let { cm ->
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Without this capability the active network has no internet. The setting stays on the shared
    // ConnectivityManager for later builds in the same test.
    if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Advances the main looper's clock by ms and runs the posted tasks that fall due within that span,
 * such as delayed splash steps.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = with(build(System.getProperty("offline") != "true").get()) {
        idle(3000)
        println("loaded: ${shadowOf(webView).lastLoadedUrl}; splash shown: ${splash.overlay.isShown}; no internet shown: ${splash.noInternet.isShown}")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    fun start(internet: Boolean = true) = build(internet).get()

    val MainActivity.web get() = shadowOf(webView)

    @Test
    fun launch() {
        // Each pair is an installer package and the install_source label the loaded URL must
        // carry. An unknown installer keeps its own name, and null gives direct.
        for ((installer, label) in listOf("com.farsitel.bazaar" to "cafebazaar", "x.store" to "x.store", null to "direct")) {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, installer)
            val web = start().web
            assertEquals("https://app.ezpay.ir?install_source=$label", web.lastLoadedUrl)
            assertTrue(web.getJavascriptInterface("AndroidBridge") != null && web.getJavascriptInterface("AndroidDownloader") != null)
        }
    }

    @Test
    fun splashScreen() = with(start()) {
        // The intro must already have ended by the time setup returns.
        assertTrue(splash.finished && splash.logo.alpha == 1f && splash.textContainer.isShown)
        web.webViewClient.onPageCommitVisible(webView, "")
        idle(1000)
        web.webViewClient.onPageFinished(webView, "")
        // The overlay must stay visible through 499 ms after the page finishes and be gone at 500
        // ms.
        idle(499)
        assertTrue(splash.overlay.isShown)
        idle(1)
        assertFalse(splash.overlay.isShown)
    }

    @Test
    fun offline() = with(start(internet = false)) {
        val retry = findViewById<View>(R.id.retry_button)
        retry.performClick()
        // While offline, a retry keeps the button showing and loads nothing.
        assertTrue(retry.isShown && web.lastLoadedUrl == null)
        // Called for its side effect of giving the shared network internet. The new activity it
        // starts is not used, and the retry acts on the old one.
        build()
        retry.performClick()
        assertNotNull(web.lastLoadedUrl)
    }

    @Test
    fun back() = with(start()) {
        // One press with history goes back. After the page claims back handling, the next press
        // neither goes back nor finishes, and the third press must finish.
        web.setCanGoBack(true)
        onBackPressed()
        bridge.setBackIntercepted(true)
        onBackPressed()
        assertTrue(web.goBackInvocations == 1 && !isFinishing)
        onBackPressed()
        assertTrue(isFinishing)
    }

    @Test
    fun systemBars() {
        val primary = app.getColor(R.color.colorPrimary)
        with(start()) {
            assertEquals(primary, window.navigationBarColor)
            // The page color must come back after the window value is cleared; "#112233" parses to
            // 0xFF112233 because six hex digits get full alpha.
            bridge.setStatusBarColor("#112233")
            window.statusBarColor = 0
            onConfigurationChanged(Configuration())
            assertEquals(0xFF112233.toInt(), window.statusBarColor)
        }
        // A fake AndroidKeyStore provider that reports the alias, together with the saved
        // biometric_enabled flag, sets up the state in which the next start must show the primary
        // color and hold #1565C0 as the bridge's status bar color.
        val keyStore = mock(KeyStoreSpi::class.java)
        doReturn(true).`when`(keyStore).engineContainsAlias("ezpay_biometric_key")
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "") {
            init { putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) { override fun newInstance(p: Any?) = keyStore }) }
        })
        app.getSharedPreferences("app_state", 0).edit().putString("biometric_enabled", "true").commit()
        with(start()) {
            assertTrue(web.backgroundColor == primary && window.statusBarColor == primary)
            assertEquals("#1565C0", bridge.statusBarColor)
        }
    }

    @Test
    fun pageNotices() {
        for (finishing in listOf(false, true)) {
            // Pausing must tell the page it is hidden, and destroying must call onAppClose only
            // when the activity is finishing.
            val controller = build().pause()
            val web = controller.get().web
            assertEquals("window.onAppVisibilityChange && window.onAppVisibilityChange(false)", web.lastEvaluatedJavascript)
            if (finishing) controller.get().finish()
            controller.stop().destroy()
            assertEquals(finishing, web.lastEvaluatedJavascript == "window.onAppClose && window.onAppClose()")
        }
    }

    @Test
    fun smsCode() {
        val controller = build().restart()
        // After a restart exactly one receiver must be registered, and none once the activity is
        // paused and stopped.
        assertEquals(1, shadowOf(app).registeredReceivers.size)
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        controller.get().bridge.startSmsListener()
        for (message in listOf("no code", "Your code: 482913")) {
            app.sendBroadcast(Intent(SMS_RETRIEVED_ACTION).putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS).putExtra(EXTRA_SMS_MESSAGE, message))
            idle(1)
            // A message without digits must evaluate nothing new, and the second message must pass
            // 482913.
            assertEquals(message != "no code", controller.get().web.lastEvaluatedJavascript == "window.onOtpReceived && window.onOtpReceived('482913')")
        }
        controller.pause().stop()
        assertEquals(0, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun downloads() = with(start()) {
        CookieManager.getInstance().setCookie("https://example.com", "session=1")
        web.downloadListener.onDownloadStart("https://example.com/bill.pdf", "", null, "application/pdf", 1)
        val request = shadowOf(shadowOf(getSystemService(DownloadManager::class.java)).getRequest(0))
        // The queued request must target bill.pdf and carry the cookie set for that site.
        assertTrue(request.destination.toString().endsWith("/bill.pdf") && request.requestHeaders.any { it.second == "session=1" })
        web.downloadListener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "", null, "text/plain", 5)
        // The data URL must be written as the single file in the app's own Downloads folder.
        assertEquals("hello", getExternalFilesDir(DIRECTORY_DOWNLOADS)!!.listFiles()!!.single().readText())
    }

    @Test
    fun fileUpload() = with(start()) {
        val params = mock(WebChromeClient.FileChooserParams::class.java)
        doReturn(Intent()).`when`(params).createIntent()
        for (picked in listOf(Uri.parse("content://1"), null)) {
            // Starts as an empty array so that a delivered null can be told apart from no
            // delivery.
            var result: Array<Uri>? = arrayOf()
            web.webChromeClient.onShowFileChooser(webView, { result = it }, params)
            val started = shadowOf(this).nextStartedActivityForResult.intent
            shadowOf(this).receiveResult(started, if (picked == null) RESULT_CANCELED else RESULT_OK, Intent().setData(picked))
            assertArrayEquals(picked?.let { arrayOf(it) }, result)
        }
    }

    @Test
    fun cameraAndMicrophone() {
        // Granted first so that start does not ask for notifications and the last request seen is
        // the media one.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. With the camera granted alone, only
        // video must be granted; with both denied, the request must be denied.
        for (grants in listOf(intArrayOf(0, -1), intArrayOf(-1, -1))) with(start()) {
            val request = mock(PermissionRequest::class.java)
            doReturn(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)).`when`(request).resources
            web.webChromeClient.onPermissionRequest(request)
            val asked = shadowOf(this).lastRequestedPermission
            assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions)
            onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
            if (grants[0] == 0) verify(request).grant(arrayOf(RESOURCE_VIDEO_CAPTURE)) else verify(request).deny()
        }
    }

    @Test
    fun notifications() {
        // Start must ask for notifications when they are not granted, and must ask for nothing
        // once they are.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(start()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }
}
