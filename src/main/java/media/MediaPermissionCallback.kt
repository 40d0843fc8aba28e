/*
 * Forwards a multi-permission result map to MediaPermissionHandler.onResult when kind is 15; other
 * kinds are ignored.
 */
package media

import androidx.activity.result.ActivityResultCallback

class MediaPermissionCallback(val kind: Int, val handler: MediaPermissionHandler) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        when (kind) {
            15 -> handler.onResult(result)
        }
    }
}
