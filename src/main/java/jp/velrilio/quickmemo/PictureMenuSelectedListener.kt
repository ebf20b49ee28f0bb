/*
 * Acts on a choice from the picture context menu. Move reads the id and page of each selected
 * photo from the database into activity.movePictureDAO, then opens ShareMailActivity to pick the
 * target note, with MOVE_TYPE set to photo. Share sends the file of the first selected photo to
 * another app as a FileProvider content URI.
 */
package jp.velrilio.quickmemo

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.MovePictureDAO
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.ContextPictureMenuView
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity

/**
 * context may be null. Only the move branch reads it.
 */
class PictureMenuSelectedListener(private val activity: MainActivity, private val context: Context?) : ContextPictureMenuView.ContextPictureMenuSelectedListener {

    override fun onSelectedMenu(itemType: ContextPictureMenuView.kContextPictureMenuSelectedItemType, selectedPicturePhotoIDs: ArrayList<Int>) {
        when (itemType) {
            ContextPictureMenuView.kContextPictureMenuSelectedItemType.kPictureMove -> {
                // 写真を移動
                activity.movePictureDAO = MovePictureDAO()
                for (photoID in selectedPicturePhotoIDs) {
                    // Each id is looked up on its own. photo_id and page are parsed from their
                    // string form, so a value that is not a number throws NumberFormatException.
                    val values = SQLiteManager(activity).select(SQL.PHOTO_WITH_ID, arrayOf<Any?>(photoID))
                    // IDs with no matching row are skipped. photoIds and pages are appended
                    // together, so they stay index-aligned.
                    if (values.size > 0) {
                        activity.movePictureDAO.photoIds.add(Integer.parseInt(values[0]["photo_id"].toString()))
                        activity.movePictureDAO.pages.add(Integer.parseInt(values[0]["page"].toString()))
                    }
                }
                // context must be non-null here, or `!!` throws.
                val intent = Intent(this.context!!, ShareMailActivity::class.java)
                // Opens ShareMailActivity as a note picker. The chosen target comes back through
                // REQUEST_CODE_MOVE.
                intent.putExtra(Config.IntentKey.NOTE_SELECT_MODE.name, true)
                intent.putExtra(Config.IntentKey.TITLE.name, R.string.moveListMenuTitle)
                intent.putExtra(Config.IntentKey.MOVE_TYPE.name, "photo")// 画像を移動
                activity.startActivityForResult(intent, activity.REQUEST_CODE_MOVE)
            }
            ContextPictureMenuView.kContextPictureMenuSelectedItemType.kPictureShare -> {
                // 画像を共有
                val photoPath = CommonUtil.getBasePhotoFilePath(activity, selectedPicturePhotoIDs[0])
                val f = File(photoPath)
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                val photoUri = FileProvider.getUriForFile(activity, "jp.velrilio.quickmemo.fileprovider", f)

                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                // The type is always image/jpg, whatever the file holds.
                intent.type = "image/jpg"
                // EXTRA_STREAM carries a content URI instead of a file path, so the receiving app
                // reads the file through the provider.
                intent.putExtra(Intent.EXTRA_STREAM, photoUri)
                activity.startActivity(intent)
            }
            else -> {
            }
        }
    }
}
