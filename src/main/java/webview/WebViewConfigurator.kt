package webview

import android.app.Activity
import android.webkit.WebView
import androidx.biometric.t_2
import media.MediaPermissionHandler
import web.DownloadHandler

class WebViewConfigurator(
    activity: Activity,
    webView: WebView,
    fileChooser: t_2,
    val downloadHandler: DownloadHandler,
    mediaPermissionHandler: MediaPermissionHandler,
    pageLoadedAction: Runnable,
    contentReadyAction: Runnable
) {
    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) =
        downloadHandler.download(url, userAgent, contentDisposition, mimeType)
}
