// Stand-in for AndroidX AppCompatActivity, its state provider h_2 and context listener i_2.
package e

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.view.View
import androidx.fragment.app.a0_2

class h_2(activity: Activity)

class i_2(activity: Activity)

open class j_2 : Activity() {
    class SavedStateController { val c: Any = i.t_2() }

    val d = SavedStateController()
    val contextAvailableListeners = ArrayList<Any>()
    val launchers = HashMap<Int, Launcher>()

    override fun <T : View> findViewById(id: Int) = super.findViewById<T>(id) as T

    fun g(listener: Any) = contextAvailableListeners.add(listener)

    fun l(contract: a0_2, callback: (Any?) -> Unit) = Launcher(contract, callback).also { launchers[contract.kind] = it }

    inner class Launcher(val contract: a0_2, val callback: (Any?) -> Unit) {
        fun U(input: Any) = contract.launch(this@j_2, input)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        launchers[requestCode]?.run { callback(contract.parse(permissions, grantResults)) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        launchers[requestCode]?.callback?.invoke(Instrumentation.ActivityResult(resultCode, data))
    }
}
