// Stand-in for the host OLAP server's API: only what the audit plug-in uses.
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)
    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)
    fun onForcePartition()
    fun onFlush()
}
