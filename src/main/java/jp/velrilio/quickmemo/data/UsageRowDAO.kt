/*
 * Holds one usage row: a title, an article id and an advanced flag.
 */
package jp.velrilio.quickmemo.data

class UsageRowDAO(val title: String, val articleID: Int, val advanced: Boolean) {
}
