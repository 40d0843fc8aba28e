package androidx.biometric

import android.app.Activity
import android.app.Instrumentation
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.fragment.app.a0_2
import e.j_2

class t_2(activity: j_2, val kind: Int) : (Any?) -> Unit {
    val launcher = activity.l(a0_2(kind), this)
    var callback: ValueCallback<Array<Uri>>? = null

    fun open(callback: ValueCallback<Array<Uri>>, params: FileChooserParams) {
        this.callback = callback
        launcher.U(params.createIntent())
    }

    override fun invoke(result: Any?) {
        val picked = (result as Instrumentation.ActivityResult).resultData?.data
        callback?.onReceiveValue(if (result.resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null)
        callback = null
    }
}
