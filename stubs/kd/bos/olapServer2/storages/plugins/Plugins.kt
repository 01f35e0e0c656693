// Stand-in for the host OLAP server's API: only what the audit plug-in uses.
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.storages.ICubeDataObserver

class OlapWorkspacePluginContext

abstract class OlapWorkspaceBasicPlugin<T>(context: OlapWorkspacePluginContext, enabled: Boolean) {
    protected abstract fun getCubePluginKey(): Any
    abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T
}

abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) {
    abstract fun getKey(): Any
}

// a cube: its dimensions' names and each dimension's member names
class CubeWorkspacePluginContext(private val dimensions: List<String>, private val members: List<List<String>>) {
    val inputRowWriterCreating = InputRowWriterCreatingEvent()

    fun createInputRow(): IInputRow = object : IInputRow {
        private val values = IntArray(dimensions.size)
        override fun setDimensionValue(i: Int, v: Int) { values[i] = v }
        override fun getDimensionName(i: Int) = dimensions[i]
        override fun getMemberName(i: Int) = members[i][values[i]]
    }
}

class InputRowWriterCreatingEventArgs {
    val observers = ArrayList<ICubeDataObserver>()
    fun registerObserver(observer: ICubeDataObserver) { observers.add(observer) }
}

class InputRowWriterCreatingEvent {
    private val handlers = ArrayList<(Any, InputRowWriterCreatingEventArgs) -> Unit>()
    operator fun plusAssign(handler: (Any, InputRowWriterCreatingEventArgs) -> Unit) { handlers.add(handler) }

    // calls every handler; gives the observers that they registered
    fun raise(sender: Any) = InputRowWriterCreatingEventArgs().also { e -> handlers.forEach { it(sender, e) } }.observers
}

class CommandExtendContext(val extProperties: Map<String, Any?>?)
