package b3

class g_2(val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {}
}
