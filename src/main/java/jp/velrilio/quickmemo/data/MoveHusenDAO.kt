package jp.velrilio.quickmemo.data

/**
 * 付箋セットを移動する為に必要な情報管理クラス
 */
class MoveHusenDAO {
    // 付箋セットのSEQ
    var serials : ArrayList<Int> = arrayListOf()

    // 付箋セットのページ情報
    var pages : ArrayList<Int> = arrayListOf()
}
