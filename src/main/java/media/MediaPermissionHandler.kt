/*
 * Turns WebView camera and microphone requests into Android runtime permissions. request maps
 * resources to permissions and launches the prompt. onResult grants the subset whose permission
 * came back true, or denies the whole request. launcher is lateinit and must be assigned before
 * the first request.
 */
package media

import android.Manifest
import android.app.Activity
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher

class MediaPermissionHandler {
    lateinit var activity: Activity
    lateinit var permissions: Array<String>
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    var request: PermissionRequest? = null
    val resourcePermissions = mapOf(
        PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
        PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO)

    fun request(request: PermissionRequest) {
        this.request = request
        // Video and audio resources map to CAMERA and RECORD_AUDIO, and unmapped resources are
        // dropped; if none remain, the request is denied without a prompt.
        permissions = request.resources.mapNotNull(resourcePermissions::get).toTypedArray()
        if (permissions.isEmpty()) request.deny() else launcher.launch(permissions)
    }

    fun onResult(granted: Map<String, Boolean>) {
        val request = request ?: return
        // If CAMERA comes back true and RECORD_AUDIO false, only the video resource is granted.
        val resources = request.resources.filter { granted[resourcePermissions[it]] == true }
        if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
    }
}
