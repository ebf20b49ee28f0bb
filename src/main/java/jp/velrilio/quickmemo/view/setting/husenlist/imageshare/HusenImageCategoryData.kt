/*
 * Pairs a category ID with its file count; -1 means not counted.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

data class HusenImageCategoryData(val categoryId: Int, val fileNum: Int)
