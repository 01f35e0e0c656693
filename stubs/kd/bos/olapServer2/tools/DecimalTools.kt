// Stand-in for the host OLAP server's API: only what the audit plug-in uses.
package kd.bos.olapServer2.tools

import org.decimal4j.api.Decimal

object DecimalTools {
    fun toString(value: Decimal<*>, sb: StringBuilder) {
        sb.append(value.toBigDecimal().stripTrailingZeros().toPlainString())
    }
}
