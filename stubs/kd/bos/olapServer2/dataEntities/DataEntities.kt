// Stand-in for the host OLAP server's API: only what the audit plug-in uses.
package kd.bos.olapServer2.dataEntities

// a cell's key: one member index per dimension
interface IDimensionKeys {
    val count: Int
    fun get(i: Int): Int
}

interface IInputRow {
    fun setDimensionValue(i: Int, v: Int)
    fun getDimensionName(i: Int): String
    fun getMemberName(i: Int): String
}

fun interface IMeasureValues {
    fun getMeasureValue(i: Int): Any?
}
