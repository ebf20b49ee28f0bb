package jp.velrilio.quickmemo.view.note

/**
 * 検索結果のデータクラス
 */
data class SearchResultInfoDAO ( val husenText: String,  // 付箋テキスト
                                 val noteName: String, // ノート名
                                 val categoryName: String, // カテゴリ名
                                 val page: Int, // ページ
                                 val noteID: Int) // ノートID
