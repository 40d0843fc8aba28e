/*
 * Takes the WebView collaborators and passes download requests unchanged to DownloadHandler;
 * DownloadListenerAdapter calls download when the WebView starts a download.
 */
package webview

import android.app.Activity
import android.webkit.WebView
import media.MediaPermissionHandler
import web.DownloadHandler
import web.FileChooserLauncher

class WebViewConfigurator(
    activity: Activity,
    webView: WebView,
    fileChooser: FileChooserLauncher,
    val downloadHandler: DownloadHandler,
    mediaPermissionHandler: MediaPermissionHandler,
    pageLoadedAction: Runnable,
    contentReadyAction: Runnable
) {
    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) =
        downloadHandler.download(url, userAgent, contentDisposition, mimeType)
}
