/*
 * Turns a choice from the canvas context menu into an action on MainActivity, the database or
 * another app. Most items call an activity method directly. Page insert and page delete write
 * through SQLiteManager and then send a synchronous LOAD_NOTE local broadcast, so the note is
 * reloaded at once. Copy stores the selected serials in PropertyDirector for a later paste. Move
 * fills activity.moveHusenDAO before it opens the note picker, and the picker's result goes back
 * to the activity.
 */
package jp.velrilio.quickmemo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.MoveHusenDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserHusenDAO
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity

import org.jetbrains.anko.alert

/**
 * Handles the item chosen from the canvas context menu for the selected husens. Photo and move
 * start activities whose results come back to the activity under REQUEST_CODE_GETIMG and
 * REQUEST_CODE_MOVE.
 */
class ContextMenuSelectedListener (val activity:MainActivity,
                           private val context:Context)
    : ContextMenuView.ContextMenuSelectedListener {

    /**
     * Only copy, left align, move and share read selectedSerials. Every other item acts on the
     * activity or on the current page.
     */
    override fun onSelectedMenu(itemType: ContextMenuView.kContextMenuSelectedItemType, selectedSerials:ArrayList<Int>) {
        // An item with no branch of its own falls to the empty else and does nothing.
        when(itemType){
        //画像を取得
            ContextMenuView.kContextMenuSelectedItemType.kPhoto -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                // CATEGORY_OPENABLE limits the picker to images that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                activity.startActivityForResult(intent, activity.REQUEST_CODE_GETIMG)
            }
        //中央揃え
            ContextMenuView.kContextMenuSelectedItemType.kAlignCenter ->{
                // Center alignment passes -1F to alignHusen, while left alignment passes an x
                // converted from the first husen.
                activity.alignHusen(-1F)
            }

        //垂直に整列
            ContextMenuView.kContextMenuSelectedItemType.kVAligh ->{
                activity.verticalAlignHusen()
            }

        //ページ削除
            ContextMenuView.kContextMenuSelectedItemType.kDeletePage -> {
                // ConfirmDialogPositiveClickAction builds the dialog and receives this listener so
                // it can reach the activity. Nothing is deleted until yes is chosen.
                activity.alert(R.string.deletePageConfirmMsg,
                        init = ConfirmDialogPositiveClickAction(this)).show()
            }

        //付箋を貼り付け
            ContextMenuView.kContextMenuSelectedItemType.kPaste->{
                activity.pasteHusen()
                Toast.makeText(activity, R.string.contextmessage_paste, Toast.LENGTH_SHORT).show()
            }

        //新ページ追加
            ContextMenuView.kContextMenuSelectedItemType.kInsertPage->{
                // The page is inserted and the note updated before the broadcast, so the reload
                // sees the new page.
                SQLiteManager(activity).insertPage(activity.getCurrentPage(), PropertyDirector.getInstance(activity).noteId)
                SQLiteManager(activity).updateNote()

                val intent = Intent()
                intent.action = Config.IntentKey.LOAD_NOTE.name
                // This reload carries an option extra set to noName, while the page-delete reload
                // sends LOAD_NOTE with no extra.
                intent.putExtra("option", "noName")
                // sendBroadcastSync runs the receivers before returning, so the note is reloaded
                // by the time this branch ends.
                LocalBroadcastManager.getInstance(activity)
                        .sendBroadcastSync(intent)
            }
        //コピー
            ContextMenuView.kContextMenuSelectedItemType.kCopy -> {
                // The serials are kept for a later paste, and the text also goes to the system
                // clipboard.
                PropertyDirector.getInstance(activity).copiedHusenSerials = selectedSerials

                // 選択した付箋のテキストを取得
                val husensText = activity.getHusensText(selectedSerials)

                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).run{
                    // Setting primaryClip replaces whatever the system clipboard held before.
                    primaryClip = ClipData.newPlainText("", husensText)
                    Toast.makeText(activity, R.string.contextmessage_copy, Toast.LENGTH_SHORT).show()
                }
            }
        //左揃え
            ContextMenuView.kContextMenuSelectedItemType.kAlignLeft -> {
                // The first selected husen sets the x to align to. An empty selection, or a serial
                // with no row, throws here.
                val dao = SQLiteManager(activity).select(SQL.HUSEN, arrayOf(selectedSerials[0]))[0].let{
                    UserHusenDAO(it)
                }
                // Only the x of the first selected husen is used. It passes through
                // CommonUtil.dp2px and is handed to alignHusen as a Float, the same call that
                // center alignment makes with -1F.
                activity.alignHusen(CommonUtil.dp2px(activity, dao.dpX).toFloat())
                Toast.makeText(activity, R.string.contextmessage_align, Toast.LENGTH_SHORT).show()
            }

        //他のノートへ移動
            ContextMenuView.kContextMenuSelectedItemType.kMove->{
                // A fresh MoveHusenDAO replaces any earlier one. Serials and pages are appended in
                // step, so index i in both lists is the same husen.
                activity.moveHusenDAO = MoveHusenDAO()
                // Each serial is read again from the database, so the page recorded is the stored
                // page and not one held by the view.
                selectedSerials.forEach{
                    // 選択した付箋のpageとseiralを保持する
                    val dao = SQLiteManager(activity).select(SQL.HUSEN, arrayOf(it))[0].let{
                        UserHusenDAO(it)
                    }
                    activity.moveHusenDAO.serials.add(dao.serial)
                    activity.moveHusenDAO.pages.add(dao.page)
                }
                Intent(context, ShareMailActivity::class.java).apply{
                    // ShareMailActivity is opened in note-select mode and titled for moving, not
                    // for sharing.
                    this.putExtra(Config.IntentKey.NOTE_SELECT_MODE.name, true)
                    // The title extra is a string resource id, an Int, not the text itself.
                    this.putExtra(Config.IntentKey.TITLE.name, R.string.moveListMenuTitle)
                    // The call runs inside apply, so both extras are set before the activity
                    // starts. Unlike the photo move, no MOVE_TYPE extra is added. The picked note
                    // comes back under REQUEST_CODE_MOVE.
                    activity.startActivityForResult(this, activity.REQUEST_CODE_MOVE)
                }
            }
        //シェア
            ContextMenuView.kContextMenuSelectedItemType.kShare-> {
                // The text comes from the same getHusensText call that copy uses and is sent as
                // plain text with ACTION_SEND.
                val husensText = activity.getHusensText(selectedSerials)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, husensText)
                activity.startActivity(intent)
            }
            else -> {}
        }
    }
}
