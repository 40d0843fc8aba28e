package a1

import media.MediaPermissionHandler

class b_2(val kind: Int, val handler: MediaPermissionHandler) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            15 -> handler.onResult(result as Map<String, Boolean>)
        }
    }
}
