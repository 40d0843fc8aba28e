/*
 * Routes WebView events into app code. Page finish and first visible commit run the two supplied
 * actions, and links with other schemes leave the WebView. File chooser and permission prompts go
 * to FileChooserLauncher and MediaPermissionHandler.
 */
package web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.*
import media.MediaPermissionHandler

class AppWebViewClient(val activity: Activity, val pageLoadedAction: Runnable, val contentReadyAction: Runnable) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) = pageLoadedAction.run()

    override fun onPageCommitVisible(view: WebView, url: String?) = contentReadyAction.run()

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // http and https stay in the WebView. Any other scheme goes to an activity, and
        // runCatching swallows the failure when no activity handles it. Returning true stops the
        // WebView from loading the link itself.
        if (request.url.scheme in listOf("http", "https")) return false
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }
}

class AppWebChromeClient(val fileChooser: FileChooserLauncher, val mediaPermissionHandler: MediaPermissionHandler) : WebChromeClient() {
    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        fileChooser.open(callback, params)
        // Returning true commits to calling the callback later, which FileChooserLauncher does
        // when the result arrives.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) = mediaPermissionHandler.request(request)
}
