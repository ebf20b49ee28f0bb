/*
 * Holds two Android resource ids, one for an icon and one for a title, as an immutable value.
 */
package jp.velrilio.quickmemo.data

data class SettingDAO(
    val iconRes: Int,
    val titleRes: Int
)
