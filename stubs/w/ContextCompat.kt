// Stand-in for AndroidX ContextCompat's helpers.
package w

import android.content.*
import android.os.Build
import android.os.Handler

object b_2 { fun a(context: Context, id: Int) = context.getColor(id) }

object g_2 { fun a(context: Context, permission: String) = context.checkSelfPermission(permission) }

object f {
    fun a(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, permission: String, scheduler: Handler?, flags: Int) =
        context.registerReceiver(receiver, filter, permission, scheduler, flags)
}

object d_2 {
    fun a(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, permission: String, scheduler: Handler?, flags: Int) =
        if (Build.VERSION.SDK_INT < 26) context.registerReceiver(receiver, filter, permission, scheduler)
        else context.registerReceiver(receiver, filter, permission, scheduler, flags)
}
