// Example host: does the OLAP server's part for one audited write command.
// Arguments: key=value pairs, both the plug-in's properties and the command's extProperties.
// Standard input: CSV, a header naming the dimensions and then the measure, then one cell a line.
package kd.bos.olapServer.example

import kd.bos.olapServer.plugins.Audit
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.decimal4j.immutable.Decimal6f

fun main(args: Array<String>) {
    val properties = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val lines = generateSequence(::readLine).filter { it.isNotBlank() }.map { it.split(',') }.toList()
    val dims = lines[0].size - 1
    val cells = lines.drop(1)
    val members = List(dims) { d -> cells.map { it[d] }.distinct() }
    val cube = CubeWorkspacePluginContext(lines[0].take(dims), members)
    val (plugin, observers) = startCommand(cube, properties, properties)
    val written = HashSet<List<String>>()
    for (cell in cells) {
        val key = keyOf(*IntArray(dims) { members[it].indexOf(cell[it]) })
        val value = IMeasureValues { if (cell[dims].isEmpty()) undefined else Decimal6f.valueOf(cell[dims]) }
        val added = written.add(cell.take(dims))
        for (o in observers) if (added) o.onAdded(key, value) else o.onUpdated(key, value)
    }
    observers.forEach { it.onFlush() }
    Thread.sleep(3000)
    plugin.close()
}

// creates the cube plug-in, puts the command's context in place and raises inputRowWriterCreating
fun startCommand(cube: CubeWorkspacePluginContext, properties: Map<String, String>, extProperties: Map<String, Any?>?):
        Pair<Audit.CubeAuditPlugin, List<ICubeDataObserver>> {
    val plugin = Audit(OlapWorkspacePluginContext(), properties).createCubePlugin(cube)
    OlapContext.setContext(extProperties?.let(::CommandExtendContext))
    return plugin to cube.inputRowWriterCreating.raise(cube)
}

fun keyOf(vararg members: Int) = object : IDimensionKeys {
    override val count = members.size
    override fun get(i: Int) = members[i]
}
