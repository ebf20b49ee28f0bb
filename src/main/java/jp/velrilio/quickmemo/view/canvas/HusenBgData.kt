/*
 * Holds a husen background's type, number and name, and derives from them the name that
 * HusenHeaderView loads.
 */
package jp.velrilio.quickmemo.view.canvas

import java.io.Serializable

class HusenBgData(val bgType: String, val bgNo: Int, val bgName: String) : Serializable{

    // 付箋のBg画像ファイル名を取得
    fun getBgFileName(): String {
        if(bgName.split("/")[0] == "user") {
            return "user/" + bgName.split("/")[1].split(".")[0] + "@2x.jpg"
        }else {
            if(bgType == "image") {
                return  "img" + bgNo.toString()
            }else {
                return bgName
            }
        }
    }
}
