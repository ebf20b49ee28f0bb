package jp.velrilio.quickmemo.view.canvas

import java.util.Date

/**
 * ユーザ作成の背景罫線データ
 * @property id DB.id
 * @property downloadNum 背景罫線データDLフラグ
 * @property categoryId カテゴリID
 * @property userName ユーザ名
 * @property husenBgData 背景罫線データ
 */
class UserHusenBgData (val id: Int, val downloadNum:Int, val categoryId: Int, val userName: String, val husenBgData:HusenBgData,
                       val path:String = "", val server_path:String = "", val uploaded:Boolean = false, val create_time:Date = Date(), val server_id:Int = 0,
                       val added_path:String = "")
{}
