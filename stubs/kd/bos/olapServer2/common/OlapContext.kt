// Stand-in for the host OLAP server's API: only what the audit plug-in uses.
package kd.bos.olapServer2.common

object OlapContext {
    private val current = ThreadLocal<Any?>()

    // the host puts the running command's context here
    fun setContext(context: Any?) = current.set(context)

    fun <T> tryGetContext(type: Class<T>): T? = current.get()?.takeIf(type::isInstance)?.let(type::cast)
}

val ignoreValue = Any()
val undefined = Any()
