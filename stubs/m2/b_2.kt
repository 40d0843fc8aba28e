// Stand-in for AndroidX WindowInsetsControllerCompat's implementation type.
package m2

interface b_2 {
    fun M(light: Boolean)
    fun L(light: Boolean)
}
