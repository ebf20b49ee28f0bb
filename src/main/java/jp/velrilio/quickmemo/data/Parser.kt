/*
 * Hands each Anko query row back unchanged as a column-to-value map for the DAOs.
 */
package jp.velrilio.quickmemo.data

import org.jetbrains.anko.db.MapRowParser

class Parser : MapRowParser<Map<String, Any?>> {
    override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
        // DAO作成はリストで行うため、ここでは何もせず返すのみ
        return columns
    }
}
