// Stand-in for AndroidX ActivityResultContracts: 1 permissions, 2 one permission, else a result.
package androidx.fragment.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

class a0_2(val kind: Int) {
    fun launch(activity: Activity, input: Any) = when (kind) {
        1 -> activity.requestPermissions(input as Array<String>, kind)
        2 -> activity.requestPermissions(arrayOf(input as String), kind)
        else -> activity.startActivityForResult(input as Intent, kind)
    }

    fun parse(permissions: Array<String>, grantResults: IntArray): Any = when (kind) {
        1 -> permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        else -> grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    }
}
