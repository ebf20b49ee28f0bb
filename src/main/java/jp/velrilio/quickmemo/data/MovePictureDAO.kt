package jp.velrilio.quickmemo.data

/**
 * 写真を移動する為に必要な情報管理クラス
 */
class MovePictureDAO {

    // 写真のID
    var photoIds : ArrayList<Int> = arrayListOf()

    // 写真のページ情報
    var pages : ArrayList<Int> = arrayListOf()

}
