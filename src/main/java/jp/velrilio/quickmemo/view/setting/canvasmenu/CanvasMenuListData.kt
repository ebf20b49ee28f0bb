/*
 * Holds one menu choice: its mipmap base name and its title string resource.
 */
package jp.velrilio.quickmemo.view.setting.canvasmenu

data class CanvasMenuListData(
        val imageName: String,
        val title : Int) {
}
