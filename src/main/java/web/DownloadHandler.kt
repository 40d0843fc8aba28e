/*
 * Saves files the page downloads, by URL kind. Data URLs are decoded in place. Blob URLs are read
 * inside the page and come back as a data URL through the AndroidDownloader interface to
 * saveDataUrl. Other URLs are queued on DownloadManager, with the page's cookies and user agent,
 * into public Downloads. DownloadListenerAdapter hands WebView download starts to this path
 * through WebViewConfigurator.
 */
package web

import android.app.Activity
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.util.Base64
import android.webkit.*
import android.widget.Toast
import java.io.File
import webview.WebViewConfigurator

class DownloadHandler(val activity: Activity, val webView: WebView) {
    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // For a URL ending in bill.pdf with no disposition, this gives bill.pdf.
        val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
        if (url.startsWith("data:")) return saveDataUrl(url, name)
        if (url.startsWith("blob:")) return webView.evaluateJavascript("fetch('$url').then(r => r.blob()).then(b => { const f = new FileReader();" +
            " f.onload = () => AndroidDownloader.saveDataUrl(f.result, '$name'); f.readAsDataURL(b) })", null)
        activity.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, name))
        Toast.makeText(activity, "دانلود $name", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun saveDataUrl(dataUrl: String, name: String) {
        // substringAfter(',') drops the header in front of the Base64 payload. The file goes to
        // the app's own external Downloads folder, not the public one.
        File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), name).writeBytes(Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT))
        // This method may be called from JavaScript, off the UI thread, so the toast is posted to
        // the UI thread.
        activity.runOnUiThread { Toast.makeText(activity, name, Toast.LENGTH_SHORT).show() }
    }
}

class DownloadListenerAdapter(val webViewConfigurator: WebViewConfigurator) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) =
        webViewConfigurator.download(url, userAgent, contentDisposition, mimeType)
}
