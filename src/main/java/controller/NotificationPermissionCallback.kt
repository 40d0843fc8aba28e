/*
 * Receives the boolean result of a single permission request and acts on none of it.
 */
package controller

import androidx.activity.result.ActivityResultCallback

class NotificationPermissionCallback(val kind: Int) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {}
}
