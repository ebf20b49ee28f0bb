/*
 * Collects static helpers used across the app: building an encrypted zip backup of the database
 * and image folders and returning it as bytes, cutting thumbnails out of a displayed image or a
 * screen area, working out layout heights and dp/px values, producing tiled or photo note
 * backgrounds, and small device chores such as vibration and the soft keyboard. Every helper lives
 * in the companion object and keeps no state of its own. The background helpers read their
 * settings and the screen size from PropertyDirector. Photo paths follow the same files-directory
 * layout that the backup walks.
 */
package jp.velrilio.quickmemo.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.Size
import android.view.PixelCopy
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedList

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager

import net.lingala.zip4j.io.ZipOutputStream
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

import org.jetbrains.anko.windowManager

import kotlin.math.max

/**
 * Has no members of its own and is used only through its companion object.
 */
class CommonUtil {

    companion object {
        /**
         * True from API 28 upward, which is the level at which getBgHeight also subtracts the
         * safe-area margin.
         */
        fun needSafeArea(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }

        fun debug(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }


        fun log(message: String) {
            Log.d("LOG*****", message)
        }

        /**
         * Writes a zip into the files directory, reads the whole file back into memory and deletes
         * it, so the caller gets only bytes. If reading any source file fails, it closes the
         * output, removes the partial zip and returns null. Sources that do not exist are skipped,
         * so an install with no photos still yields an archive that holds just the database.
         */
        fun createBackupFile(context: Context): ByteArray? {
            val zipPath = context.filesDir.path + "/QuickMemoBackup.zip"
            // Work queue for a depth-first walk: a directory's children go to the front, so a
            // folder's contents are written right after its own entry and before the next queued
            // root.
            val fileQueue: LinkedList<File> = LinkedList()
            fileQueue.add(context.getDatabasePath(SQLiteManager.DB_FILE_NAME))
            fileQueue.add(File(context.filesDir.path + "/image/canvas/husen/img/"))
            fileQueue.add(File(context.filesDir.path + "/photo/"))
            fileQueue.add(File(context.filesDir.path + "/image/canvas/photo/"))

            val parameters = ZipParameters()
            // 圧縮方式・圧縮率の設定
            parameters.compressionMethod = Zip4jConstants.COMP_DEFLATE
            parameters.compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL
            // パスワード設定
            parameters.isEncryptFiles = true
            parameters.encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
            parameters.aesKeyStrength = Zip4jConstants.AES_STRENGTH_256
            parameters.setPassword(Config.kZipPassword)
            // Entry paths are made relative to the files directory, so a file under photo/ keeps
            // that folder path inside the archive.
            parameters.defaultFolderPath = File(zipPath).parent

            // Zipファイル作成
            val model = ZipModel()
            val zipFile = FileOutputStream(File(zipPath))
            val zos = ZipOutputStream(zipFile, model)

            while (!fileQueue.isEmpty()) {
                val file = fileQueue.pollFirst()
                if (!file.exists()) {
                    continue
                }

                // DBファイルはZipのルートに置く
                if (file.path == context.getDatabasePath(SQLiteManager.DB_FILE_NAME).path) {
                    // Cloned so that the cleared base folder applies to this entry only, while the
                    // shared parameters keep the files-directory base for every other entry.
                    val customParameters = parameters.clone() as ZipParameters
                    customParameters.defaultFolderPath = ""
                    zos.putNextEntry(file, customParameters)
                } else {
                    val customParameters = parameters.clone() as ZipParameters
                    zos.putNextEntry(file, customParameters)
                }

                // A directory gets an entry but no data, and its children are queued instead.
                if (!file.isDirectory) {
                    try {
                        file.inputStream().use { fis ->
                            val data = ByteArray(1024 * 4)
                            var len: Int
                            // Copies until read returns -1. len is the number of valid bytes in
                            // the buffer, because the last chunk is usually shorter than 4096.
                            while (fis.read(data).also { len = it } != -1) {
                                zos.write(data, 0, len)
                            }
                        }
                    } catch (e: Exception) {
                        CommonUtil.log("ERROR")
                        zipFile.close()
                        File(zipPath).delete()
                        return null
                    }
                } else {
                    // Inserting at index 0 puts the children, in listFiles order, ahead of
                    // anything still waiting in the queue.
                    fileQueue.addAll(0, file.listFiles().toCollection(ArrayList<File>()))

                }
                // Each entry is closed before the next putNextEntry starts a new one.
                zos.closeEntry()
            }
            // The archive is finished and closed before it is read back, so the returned bytes
            // form a complete zip.
            zos.finish()
            zos.close()

            val zipFile2 = File(zipPath)
            val fis = zipFile2.inputStream()
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(4 * 1024)
            var readSize = fis.read(buf)
            while (readSize >= 0) {
                byteArrayOutputStream.write(buf, 0, readSize)
                readSize = fis.read(buf)
            }
            fis.close()
            val importedData = byteArrayOutputStream.toByteArray()
            // The temporary zip is removed, so the backup exists only in the returned array.
            File(zipPath).delete()
            return importedData
        }


        /**
         * Makes a thumbnail of the area (x, y, width, height), given in the same coordinates as
         * the ImageView's position, from the bitmap that image shows. It first shrinks the bitmap
         * to fit the view and applies the view's scale, then maps the area into that bitmap. Parts
         * of the area that fall outside the picture stay transparent. The drawable must be a
         * BitmapDrawable.
         */
        fun clipImage(context: Context, image: ImageView, x: Int, y: Int, width: Int, height: Int): Bitmap {
            val brutImage = (image.drawable as BitmapDrawable).bitmap
            image.x
            image.scaleX
            image.y
            image.scaleY

            brutImage.width * image.scaleX
            brutImage.height * image.scaleY


            // ratio is how far the bitmap must shrink to fit the view. For example, a 2000x1000
            // bitmap in a 1000x1000 view gives max(2.0, 1.0) = 2.0, so the bitmap becomes
            // 1000x500. A ratio at or below 1, or NaN, is pinned to 1, so a small bitmap is never
            // enlarged.
            var ratio = max((brutImage.width.toFloat() / image.width.toFloat()), (brutImage.height.toFloat() / image.height.toFloat()))
            if (!(ratio > 1)) {
                ratio = 1.0f
            }
            val image2 = Bitmap.createScaledBitmap(brutImage, (brutImage.width / ratio * image.scaleX).toInt(), (brutImage.height / ratio * image.scaleY).toInt(), false)

            // 画像の左上から見たキャプチャ左上
            var relCropX = x - image.x.toInt() - (image.width - image2.width) / 2
            // With the view at y=100 and 1000 tall and the bitmap 500 tall, the centering gap is
            // 250, so a capture starting at y=400 begins 50 rows into the bitmap.
            var relCropY = y - image.y.toInt() - (image.height - image2.height) / 2

            // 画像外部を参照しているときにキャプチャのサイズを改変
            var relCropWidth: Int = if (relCropX + width > image2.width) {
                // For example, a 300-wide capture that starts at 900 in a 1000-wide bitmap
                // overhangs by 200 and is cut to 100.
                width - ((relCropX + width) - image2.width)
            } else {
                width
            }
            var relCropHeight: Int = if (relCropY + height > image2.height) {
                height - ((relCropY + height) - image2.height)
            } else {
                height
            }

            // The margins record how far the capture starts before the picture's top-left corner.
            // The copied pixels are drawn that far in, which leaves transparent space before them.
            var capEmptyMarginX = 0
            var capEmptyMarginY = 0
            if (relCropX < 0) {
                // A negative start also shortens the usable width by the same overhang.
                relCropWidth += relCropX
                capEmptyMarginX = relCropX * -1
                relCropX = 0
            }
            if (relCropY < 0) {
                relCropHeight += relCropY
                capEmptyMarginY = relCropY * -1
                relCropY = 0
            }

            val clippedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Height in pixels of a 135 dp strip that is moved from the top of the copied area to
            // its bottom.
            val smallBitmapHeight = dp2px(context, 135)

            // Draws only when the in-picture area is non-empty and taller than the strip.
            // Otherwise the result is the fully transparent bitmap.
            if (relCropWidth > 0
                    && relCropHeight - smallBitmapHeight > 0
                    && relCropX >= 0
                    && relCropY >= 0) {
                val srcBitmap = Bitmap.createBitmap(image2, relCropX, relCropY, relCropWidth, relCropHeight)
                val canvas = Canvas(clippedImage)

                // 上端の帯を除いた部分を上詰めで描画
                val benchBitmap = Bitmap.createBitmap(srcBitmap, 0, smallBitmapHeight, relCropWidth, relCropHeight - smallBitmapHeight)
                val benchDrawable = BitmapDrawable(context.resources, benchBitmap)
                // Placed at the margins, so the copied pixels land where they sit within the
                // requested area, shifted up by the strip height.
                benchDrawable.setBounds(capEmptyMarginX, capEmptyMarginY, capEmptyMarginX + relCropWidth, capEmptyMarginY + relCropHeight - smallBitmapHeight)
                benchDrawable.draw(canvas)

                // 上端の帯を下端に描画
                val chairBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, relCropWidth, smallBitmapHeight)
                val chairDrawable = BitmapDrawable(context.resources, chairBitmap)
                // The strip fills the rows freed at the bottom, so the two pieces together cover
                // relCropHeight rows.
                chairDrawable.setBounds(capEmptyMarginX, capEmptyMarginY + relCropHeight - smallBitmapHeight, capEmptyMarginX + relCropWidth, capEmptyMarginY + relCropHeight)
                chairDrawable.draw(canvas)
            }


            // The result is always scaled to 82x80 with filtering, whatever width and height were
            // asked for.
            return Bitmap.createScaledBitmap(clippedImage, 82, 80, true)

        }

        /**
         * Copies a width x height area at (x, y) inside view and passes it to callBack, or passes
         * null when the copy fails. Below API 26 it cuts from the view's drawing cache and calls
         * back at once. From API 26 it asks PixelCopy for the area after moving the offsets into
         * window coordinates, and the callback runs later on the calling thread's looper. If the
         * activity has no window, it returns without ever calling back.
         */
        fun captureImage(activity: Activity, view: View, x: Int, y: Int, width: Int, height: Int, callBack: (Bitmap?) -> Unit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                view.isDrawingCacheEnabled = true
                view.drawingCacheBackgroundColor = 0
                val bitmap = Bitmap.createBitmap(view.drawingCache, x, y, width, height)
                view.isDrawingCacheEnabled = false
                callBack(bitmap)
            } else {
                val window = activity.window ?: return
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val locationOfViewInWindow = IntArray(2)
                view.getLocationInWindow(locationOfViewInWindow)
                try {
                    PixelCopy.request(
                            window, Rect(locationOfViewInWindow[0] + x, locationOfViewInWindow[1] + y, locationOfViewInWindow[0] + x + width, locationOfViewInWindow[1] + y + height), bitmap, { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            callBack(bitmap)
                        } else {
                            callBack(null)
                        }
                    }, Handler()
                    )
                } catch (e: IllegalArgumentException) {
                    callBack(null)
                }
            }
        }

        /**
         * Pixel height left for the note background: the visible window frame minus the menu bar,
         * and on API 28+ also minus the safe-area margin. The visible frame leaves out areas such
         * as the status bar and a shown soft keyboard, so the result shrinks while the keyboard is
         * open.
         */
        fun getBgHeight(activity: Activity): Int {
            val r = Rect()
            val window = activity.window
            //PXサイズで取得される
            window.decorView.getWindowVisibleDisplayFrame(r)

            return if (needSafeArea()) {
                r.height() - activity.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT) - activity.resources.getDimensionPixelSize(R.dimen.SAFEAREA_MARGIN)
            } else {
                r.height() - activity.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)
            }
        }

        /**
         * Looks up the platform's action_bar_size dimension by name at run time and returns it in
         * pixels.
         */
        fun getAppbarHeight(context: Context): Int {
            val id = context.resources.getIdentifier("action_bar_size", "dimen", "android")
            return context.resources.getDimensionPixelSize(id)
        }

        fun getScreenSize(context: Context): Size {
            val display = context.windowManager.defaultDisplay
            val dstSize = Point()
            display.getSize(dstSize)
            return Size(dstSize.x, dstSize.y)
        }

        fun dp2px(context: Context, dp: Int): Int {
            val density = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest value: 10 dp at density 2.75 is
            // 27.5, plus 0.5 gives 28.
            return (dp * density + 0.5).toInt()
        }

        fun px2dp(context: Context, px: Int): Int {
            val density = context.resources.displayMetrics.density
            // Same rounding in the other direction: 28 px at density 2.75 is about 10.18, which
            // gives 10.
            return (px / density + 0.5).toInt()
        }

        /**
         * A 5 ms pulse as tap feedback. Before API 26 it uses the duration call, and from API 26 a
         * one-shot effect at default strength.
         */
        fun tapVibrate(context: Context) {
            val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(5)
            } else {
                val effect = VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            }
        }

        /**
         * Same pattern as tapVibrate, with a 1 ms pulse.
         */
        fun alertVivrate(context: Context) {
            val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(1)
            } else {
                val effect = VibrationEffect.createOneShot(1, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            }
        }

        fun getBgBitmapDrawable(context: Context): BitmapDrawable {
            val prop = PropertyDirector.getInstance(context)
            if (prop.noteBgType == "image") {
                val id = context.resources.getIdentifier("bg" + prop.noteBgNo, "mipmap", context.packageName)
                return getRepeatBgBitmapDrawable(context, id)
            } else {
                val path = context.filesDir.path + "/photo/bg_" + prop.noteId.toString() + "@2x.jpg"
                val img = BitmapFactory.decodeFile(path)
                if (img != null) {
                    val bg = BitmapDrawable(context.resources, img)
                    bg.setAntiAlias(false)
                    return bg
                } else {
                    val id = context.resources.getIdentifier("bg0", "mipmap", context.packageName)
                    return getRepeatBgBitmapDrawable(context, id)
                }
            }
        }

        /**
         * Photos are grouped in folders named by the next multiple of 100 above the id: 250 and
         * 299 go under 300, and 300 itself goes under 400.
         */
        fun getBasePhotoFilePath(context: Context, photoId: Int): String {
            val targetDir = photoId / 100 * 100 + 100
            return context.filesDir.path + "/image/canvas/photo/" + targetDir.toString() + "/" + photoId.toString() + "_basephoto@2x.jpg"
        }

        fun getRepeatBgBitmapDrawable(context: Context, resourceId: Int): BitmapDrawable {
            val img = BitmapFactory.decodeResource(context.resources, resourceId)
            // bankNum is the screen width divided by the tile width, rounded to the nearest whole
            // number. For example, a 1080 px screen and a 400 px tile give 2.7, which rounds to 3,
            // so the scale is 1080/3/400 = 0.9 and each tile becomes 360 px wide, making whole
            // tiles span the screen.
            val bankNum = Math.floor((PropertyDirector.getInstance(context)
                    .screenSize.x.toFloat() / img.width.toFloat() + 0.5))
            val screenBasedScale = (PropertyDirector.getInstance(context)
                    .screenSize.x.toFloat() / bankNum / img.width)
            val img2 = Bitmap.createScaledBitmap(img, (img.width * screenBasedScale).toInt(), (img.height * screenBasedScale).toInt(), false)

            val bg = BitmapDrawable(context.resources, img2)
            // Anti-aliasing is off and both axes repeat, so the scaled tile fills any bounds by
            // plain repetition.
            bg.setAntiAlias(false)
            bg.setTileModeX(Shader.TileMode.REPEAT)
            bg.setTileModeY(Shader.TileMode.REPEAT)
            return bg
        }

        fun currentTime(): Long {
            return Calendar.getInstance().timeInMillis
        }

        /**
         * Does nothing without a focused view, because hiding the keyboard needs that view's
         * window token.
         */
        fun hideKeyboard(currentFocus: View?, context: Context) {
            if (currentFocus != null) {
                val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//インスタンス取得
                inputManager.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        fun showKeyboard(context: Context) {
            val inputManager: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
            // already shown hides it.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        fun resIdString2Uri(context: Context, resIdString: String): Uri {
            val id = context.resources.getIdentifier(resIdString, "raw", context.packageName)
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    context.resources.getResourcePackageName(id) + "/" +
                    context.resources.getResourceTypeName(id) + "/" +
                    context.resources.getResourceEntryName(id)
            )
        }

        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }
}
