/*
 * Lets the user pick a note background, either a built-in tiled image or a photo, and previews
 * each choice as the grid's background before anything is stored. onCreate shows the current
 * setting, and item clicks go through changeBg, which only records the pending choice in _bgNo,
 * _noteBgType and _noteBgFix. The apply menu item writes those values into PropertyDirector, the
 * database and the photo file, then broadcasts CHANGE_BG. A photo choice runs two results in
 * order: the system picker returns a URI, BgPhotoSetActivity crops it into a saved file, and that
 * file is decoded into photoBgBmp. photoBgBmp is shared by the preview and by apply, so apply
 * saves whichever bitmap was loaded last.
 */
package jp.velrilio.quickmemo.view.setting.bg

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.GridView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.FileOutputStream

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil

class BgSelectActivity : AppCompatActivity(), BgImageGridViewAdapter.ItemClickListener {
    // 背景画像リスト
    val bgImageList = listOf(0,1,2,3,4,5)
    var photoBgBmp: Bitmap? = null
    // 選択された状態
    var _bgNo = -1
    var _noteBgType = ""
    var _noteBgFix = -1

    companion object {
        val REQUEST_CODE_GETIMG = 10
        val REQUEST_CODE_EDITIMG = 20
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bg_select)

        val context = this
        val propertyDirector = PropertyDirector.getInstance(context)

        //今選択中のものを表示
        if (propertyDirector.noteBgType == "image") {
            // 画像の設定
            val imgId = context.resources.getIdentifier("bg${propertyDirector.noteBgNo}", "mipmap", packageName)
            findViewById<GridView>(R.id.gridView).also {
                it.background = CommonUtil.getRepeatBgBitmapDrawable(context, imgId)
            }
        } else {
            // Any type other than "image" is treated as a photo. The background is set only if the
            // file decodes.
            //画像のファイルパス
            val bgImagePath = filesDir.path + "/photo/" + "bg_" + propertyDirector.noteId.toString() + "@2x.jpg"
            // 画像を作る
            photoBgBmp = BitmapFactory.decodeFile(bgImagePath)
            photoBgBmp?.let { bmp ->
                val bitmapDrawable = BitmapDrawable(resources, bmp)
                bitmapDrawable.setAntiAlias(false)
                findViewById<GridView>(R.id.gridView).also {
                    it.background = bitmapDrawable
                }
            }
        }

        //アダプタを作る
        findViewById<GridView>(R.id.gridView).also {
            // This activity is the click listener, so grid clicks arrive in onItemClick.
            it.adapter = BgImageGridViewAdapter(context, bgImageList, this)
        }


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item!!.itemId) {
                    R.id.applyBtn -> {
                        // The stored properties change only after a choice has been made in this
                        // session.
                        if (_bgNo != -1) {
                            // propertyも更新
                            val propertyDirector = PropertyDirector.getInstance(this@BgSelectActivity)
                            propertyDirector.noteBgNo = _bgNo
                            propertyDirector.noteBgType = _noteBgType
                            propertyDirector.noteBgFix = _noteBgFix

                            // dbへの保存
                            SQLiteManager(context = this@BgSelectActivity).updateNote()

                            // 写真が選択された場合データがあるはずなので保存する
                            if (propertyDirector.noteBgType == "image") {
                                // 保存されている画像を削除する
                                //画像のファイルパス
                                val bgPath = filesDir.path + "/photo/bg_" + propertyDirector.noteId.toString() + "@2x.jpg"
                                val bgFile = File(bgPath)
                                bgFile.delete()
                            } else {
                                //画像のファイルパス
                                val bgPhotoFilePath = filesDir.path + "/photo/"
                                val bgPath = bgPhotoFilePath + "/bg_" + propertyDirector.noteId.toString() + "@2x.jpg"
                                val bgCacheFile = File(bgPhotoFilePath)
                                // The directory must exist before the stream opens, or
                                // FileOutputStream throws FileNotFoundException.
                                bgCacheFile.mkdirs()
                                val fos = FileOutputStream(bgPath)

                                // If photoBgBmp is null, the file is still created but left empty.
                                photoBgBmp?.let { bmp->
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                                }
                                fos.close()
                            }

                            // 他Activityにも反映させる
                            var intent = Intent()
                            intent.action = Config.IntentKey.CHANGE_BG.name
                            // The synchronous send runs the receivers before it returns, so other
                            // screens update before this one finishes.
                            LocalBroadcastManager.getInstance(this@BgSelectActivity).sendBroadcastSync(intent)

                        }
                        // Closes whether or not anything was applied.
                        finish()
                    }
                }
                return true
            }
        })
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.bg_select_actionbar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up button closes without applying the pending choice.
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 背景を変更する
     */
    fun changeBg(bgNo: Int, type: String, bgFix: Int) {
        // Any type other than "image" is treated as a photo and needs photoBgBmp to be loaded
        // already; if it is not, the preview stays as it was but the choice is still recorded.
        if (type == "image"){
            // 画像の設定
            val imgId = resources.getIdentifier("bg${bgImageList[bgNo]}", "mipmap", packageName)
            findViewById<GridView>(R.id.gridView).also {
                it.background = CommonUtil.getRepeatBgBitmapDrawable(this, imgId)
            }
        } else {
            photoBgBmp?.let { bmp ->
                val bitmapDrawable = BitmapDrawable(resources, bmp)
                bitmapDrawable.setAntiAlias(false)
                bitmapDrawable.tileModeX = Shader.TileMode.REPEAT
                bitmapDrawable.tileModeY = Shader.TileMode.REPEAT
                findViewById<GridView>(R.id.gridView).also {
                    it.background = bitmapDrawable
                }
            }
        }
        // 設定も保存しておく
        _bgNo = bgNo
        _noteBgType = type
        _noteBgFix = bgFix
    }

    /**
     * 画像選択クリック時に呼ばれる
     */
    override fun onItemClick(index: Int) {
        // 0番が写真選択
        if (index == 0) {
            // 画像引っ張ってくる
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The chosen URI arrives in onActivityResult under REQUEST_CODE_GETIMG.
            startActivityForResult(intent, REQUEST_CODE_GETIMG);
        } else {
            changeBg(index-1, "image", 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored, so canceling the picker or the editor leaves
        // the preview unchanged.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_GETIMG -> {
                        val path = data?.data
                        // A picker result without a URI ends the flow.
                        path ?: return
                        val intent = Intent(this, BgPhotoSetActivity::class.java)
                        intent.putExtra("imagePath", path.toString())
                        startActivityForResult(intent, REQUEST_CODE_EDITIMG)
                    }
                    REQUEST_CODE_EDITIMG -> {
                        // filePath is the JPEG that BgPhotoSetActivity saved.
                        val imagePath = data?.getStringExtra("filePath")
                        imagePath?.let {
                            photoBgBmp = BitmapFactory.decodeFile(imagePath)
                            // 背景更新
                            changeBg(PropertyDirector.getInstance(this).noteId, "photo", 0)
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
