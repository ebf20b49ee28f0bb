/*
 * Groups a section title with its ordered list of usage rows.
 */
package jp.velrilio.quickmemo.data

class UsageSectionDAO(val sectionTitle: String, val rows: List<UsageRowDAO>) {
}
