/*
 * Runs the WebView file chooser intent through the Activity Result API and returns the picked file
 * to the page. The launcher is registered in the constructor, so the object must be built before
 * the activity is started. open keeps the callback, and onActivityResult answers it once and
 * clears it.
 */
package web

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts

class FileChooserLauncher(activity: ComponentActivity, val kind: Int) : ActivityResultCallback<ActivityResult> {
    val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    var callback: ValueCallback<Array<Uri>>? = null

    fun open(callback: ValueCallback<Array<Uri>>, params: FileChooserParams) {
        this.callback = callback
        launcher.launch(params.createIntent())
    }

    override fun onActivityResult(result: ActivityResult) {
        val picked = result.data?.data
        // A cancel or an empty result sends null, which ends the chooser; otherwise only the
        // single data URI is sent.
        callback?.onReceiveValue(if (result.resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null)
        callback = null
    }
}
