// Stand-in for AndroidX SavedStateRegistry.
package i

class t_2 {
    val providers = HashMap<String, Any>()

    fun f(key: String, provider: Any) { providers[key] = provider }
}
