/*
 * Opens an image from the content URI in the "imagePath" extra, shows it in a zoomable PhotoView,
 * and on save captures the view's on-screen pixels, so the user's pan and zoom decide what is
 * kept. That capture is written as a JPEG in app-private storage, and its path goes back to the
 * caller as the "filePath" extra with RESULT_OK. Cancel, or a capture that yields no bitmap,
 * finishes without setting a result, so the caller sees the default canceled result. capture uses
 * the drawing cache below API 26 and PixelCopy from 26 on, and on the newer path the callback runs
 * later on a Handler.
 */
package jp.velrilio.quickmemo.view.setting.bg

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.PixelCopy
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.github.chrisbanes.photoview.PhotoView

import jp.velrilio.quickmemo.R

import java.io.FileNotFoundException
import java.io.FileOutputStream

class BgPhotoSetActivity : AppCompatActivity() {
    lateinit var mediaProjectionManager: MediaProjectionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bg_photo_set)

        // intentから画像パス割り出し
        val imagePath = Uri.parse(intent.getStringExtra("imagePath"))
        // openFileDescriptor can return null; then nothing is decoded and the view stays empty.
        val pFileDescriptor = contentResolver.openFileDescriptor(imagePath, "r")
        if (pFileDescriptor != null) {
            val fileDescriptor = pFileDescriptor.fileDescriptor
            // The whole image is decoded at full size, and the descriptor can be closed at once
            // because the bitmap now holds the pixels.
            val bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            pFileDescriptor.close()

            // 画像を表示する
            val bitmapDrawable = BitmapDrawable(resources, bmp)
            bitmapDrawable.setAntiAlias(false)
            bitmapDrawable.tileModeX = Shader.TileMode.REPEAT
            bitmapDrawable.tileModeY = Shader.TileMode.REPEAT
            findViewById<PhotoView>(R.id.photoView).setImageBitmap(bmp)
        }

        // 保存ボタン
        findViewById<Button>(R.id.saveBtn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The save work happens in the callback because on API 26+ the pixels arrive only
                // after PixelCopy finishes.
                capture(findViewById<PhotoView>(R.id.photoView), {
                    // The name is fixed, so each save overwrites the previous capture.
                    val filePath = filesDir.path + "/bgImage" + ".jpg"
                    val fos: FileOutputStream
                    try {
                        fos = FileOutputStream(filePath)
                        // A null bitmap skips both the compress and setResult, so a failed capture
                        // still creates an empty file and then just finishes.
                        it?.let { bitmap ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                            // The incoming intent is reused as the result, so the caller also gets
                            // back the original "imagePath" extra.
                            intent.putExtra("filePath", filePath)
                            setResult(Activity.RESULT_OK, intent)
                        }
                        fos.close()
                    } catch (e: FileNotFoundException) {
                    }
                    // Finishes on every path through the callback, including when the file cannot
                    // be opened.
                    finish()
                })
            }
        })

        // Cancel
        findViewById<Button>(R.id.cancelBtn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Takes a bitmap of the view as drawn on screen and hands it, or null on failure, to callBack.
     */
    fun capture(view: View, callBack: (Bitmap?) -> Unit) {
        if (Build.VERSION.SDK_INT < 26) {
            view.isDrawingCacheEnabled = true
            view.drawingCacheBackgroundColor = 0x0
            // The copy is taken before the cache is turned off, so the result outlives the
            // released cache.
            val bitmap = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
            callBack(bitmap)
        } else {
            // Above Android O, use PixelCopy
            val window = window
            // With no window this returns without calling callBack, so nothing is saved and the
            // screen stays open.
            if (window == null) return
            // The target bitmap matches the view's size; for example, a 1080x1500 view gives a
            // 1080x1500 ARGB_8888 bitmap.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val locationOfViewInWindow = IntArray(2)
            view.getLocationInWindow(locationOfViewInWindow)
            try {
                // The source rectangle is in window coordinates: a view at (0, 200) sized
                // 1080x1500 gives Rect(0, 200, 1080, 1700).
                PixelCopy.request(window, Rect(locationOfViewInWindow[0], locationOfViewInWindow[1],
                        locationOfViewInWindow[0] + view.width, locationOfViewInWindow[1] + view.height), bitmap, { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        callBack(bitmap)
                    } else {
                        callBack(null)
                    }
                }, Handler())
            } catch (e: IllegalArgumentException) {
                // Failures thrown synchronously by the request are reported the same way as a
                // failed copy.
                callBack(null)
            }
        }
    }
}
