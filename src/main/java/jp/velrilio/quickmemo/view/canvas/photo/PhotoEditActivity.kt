/*
 * Lets the user place a photo behind a clip-shaped frame using drag, pinch and two-finger
 * rotation, then cuts the photo to that shape and saves it. onCreate loads the image named by the
 * "imagePath" extra into an ImageView that draws through its image matrix. The three gesture
 * detectors all edit one shared Matrix, which getMatrixValue fetches from the view on first use,
 * and then set it back on the view. The clip buttons choose the frame overlay and the mask
 * resource. The paste button masks the photo into a bitmap, records position and size in dp in the
 * database, writes a PNG cutout and a downscaled JPEG of the source, and returns the new photo id.
 */
package jp.velrilio.quickmemo.view.canvas.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.common.RotationGestureDetector
import jp.velrilio.quickmemo.common.RotationGestureListener
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil

import kotlinx.android.synthetic.main.activity_photo_edit.*

class PhotoEditActivity : AppCompatActivity() {

    lateinit var scaleGestureDetector: ScaleGestureDetector
    lateinit var gestureDetector: GestureDetectorCompat
    lateinit var rotationGestureDetector: RotationGestureDetector
    // Mask decoded at paste time. It starts at the first mask so paste works before any clip
    // button is pressed.
    var clipmaskResourceId: Int = R.mipmap.clipmask_0
    var angle: Float = 0f

    // Working matrix shared by all gestures. It stays null until getMatrixValue first runs, then
    // each gesture mutates it and assigns it back to the view.
    var matrix: Matrix? = null
    // 0f: scaleX image imageX = src x * scaleX + transX
    // 1f: skewX
    // 2f: transX
    // 3f: skewY
    // 4f: scaleY image imageY = src y * scaleY + transY
    // 5f: transY
    // 6f: 0
    // 7f: 0
    // 8f: 1
    fun getMatrixValue(index: Int): Float {
        // Whatever matrix the view holds at the first call becomes the working matrix for all
        // later edits.
        if (matrix == null) {
            matrix = photoImageView.imageMatrix
        }
        // getValues fills nine floats in row-major order, indexed as in the table above.
        val p = FloatArray(9)
        matrix!!.getValues(p)
        return p[index]
    }

    // Once the image is rotated, element 0 holds scale times the cosine of the angle, so the
    // result is the true scaled width only while unrotated. At 90 degrees it is close to 0.
    fun getImageWidth(): Float {
        return photoImageView.drawable.intrinsicWidth * getMatrixValue(0)
    }

    fun getImageHeight(): Float {
        return photoImageView.drawable.intrinsicHeight * getMatrixValue(4)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)

        setSupportActionBar(toolbar)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // 画像データを取得する
        val uri = Uri.parse(intent.getStringExtra("imagePath"))
        // Opened read-only. A null descriptor skips loading and leaves the view without a photo.
        val parcelFileDescriptor: ParcelFileDescriptor? = contentResolver.openFileDescriptor(uri, "r")
        if (parcelFileDescriptor != null) {
            val fileDescriptor: FileDescriptor = parcelFileDescriptor.fileDescriptor
            var bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor.close()
            val drawable = BitmapDrawable(resources, bitmap)
            drawable.setAntiAlias(false)
            photoImageView.setImageBitmap(bitmap)
            // MATRIX makes the view draw with imageMatrix, so the gesture edits to the matrix show
            // up on screen.
            photoImageView.scaleType = ImageView.ScaleType.MATRIX
        }

        // Each clip button pairs a front overlay that shows the frame with the matching mask that
        // paste cuts with.
        clip0Btn.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                maskImageView.setImageResource(R.mipmap.clipfront_0)
                clipmaskResourceId = R.mipmap.clipmask_0
            }
        })
        clip1Btn.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                maskImageView.setImageResource(R.mipmap.clipfront_1)
                clipmaskResourceId = R.mipmap.clipmask_1
            }
        })
        clip2Btn.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                maskImageView.setImageResource(R.mipmap.clipfront_2)
                clipmaskResourceId = R.mipmap.clipmask_2
            }
        })
        clip3Btn.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                maskImageView.setImageResource(R.mipmap.clipfront_3)
                clipmaskResourceId = R.mipmap.clipmask_3
            }
        })
        clip4Btn.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                maskImageView.setImageResource(R.mipmap.clipfront_4)
                clipmaskResourceId = R.mipmap.clipmask_4
            }
        })

        // 拡大縮小操作記録用
        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The focus is captured once at gesture start, so the zoom stays pinned there even if
            // the fingers drift.
            var focusX: Float = 0f
            var focusY: Float = 0f
            // Holds the scale at gesture start minus one; onScaleBegin overwrites it before any
            // onScale.
            var adjustScale: Float = -1f
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                var scaleFactor: Float = getMatrixValue(4)// 4:scaleY
                // scaleFactor is measured from the start of the gesture, so start scale times
                // factor is the target scale, and dividing by the current scaleY gives the step
                // to post. Example: start scale 2 gives adjustScale 1; spreading to factor 1.5
                // targets 3, so from a current 2 the step is 1.5.
                var scale = (detector.scaleFactor * (adjustScale + 1)) / scaleFactor

                // The posted step multiplies the current scale, so the scale reaches start scale
                // times the detector factor.
                matrix!!.postScale(scale, scale, focusX, focusY)
                photoImageView.imageMatrix = matrix
                photoImageView.invalidate()
                // The base class returns false here, so the detector keeps its starting span, and
                // scaleFactor stays relative to the gesture start as the formula above needs.
                return super.onScale(detector)
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                focusX = detector.focusX
                focusY = detector.focusY
                // Subtracting one here and adding it back in onScale yields the start scale.
                adjustScale = getMatrixValue(4) - 1f // 4:scaleY
                return super.onScaleBegin(detector)
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                super.onScaleEnd(detector)
            }

        })

        // ドラッグ操作記録用
        gestureDetector = GestureDetectorCompat(this,
            object: GestureDetector.SimpleOnGestureListener() {
                // distanceX and distanceY are the last position minus the current one, so they are
                // negated: a finger moving 10px right gives distanceX -10 and shifts the image
                // +10.
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    var photoWidth = photoImageView.width
                    var photoHeight = photoImageView.height
                    var imageWidth = getImageWidth()
                    var imageHeight = getImageHeight()
                    var transX: Float = getMatrixValue(2)
                    var transY: Float = getMatrixValue(5)
                    // The getImageWidth and getMatrixValue calls above have already loaded matrix,
                    // so matrix!! is non-null here.
                    matrix!!.postTranslate(-distanceX, -distanceY)
                    photoImageView.imageMatrix = matrix
                    photoImageView.invalidate()
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }
            }
        )
        // GestureDetector stops reporting scrolls after a long press, so disabling it keeps a drag
        // working after the finger pauses.
        gestureDetector.setIsLongpressEnabled(false)

        rotationGestureDetector = RotationGestureDetector(object : RotationGestureListener(){
            override fun onRotation(rotationDetector: RotationGestureDetector?) {
                // getImageWidth sets matrix, so it runs before matrix!! is read.
                val pivotX = getImageWidth()/2
                // The pivot is half the scaled width and height measured from the view's top-left
                // corner, not from the image's translated position.
                matrix!!.postRotate(rotationDetector!!.deltaAngle, pivotX, getImageHeight()/2)
                photoImageView.imageMatrix = matrix
                photoImageView.invalidate()
            }
        })

        maskLayout.isEnabled = false
        photoImageView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Every event goes to all three detectors, so dragging, pinching and rotating can
                // happen in one touch sequence.
                gestureDetector.onTouchEvent(event)
                scaleGestureDetector.onTouchEvent(event)
                rotationGestureDetector.onTouchEvent(event)
                // Consuming every event keeps the MOVE and UP stream going to the detectors.
                return true
            }
        })

        // キャンセルボタンクリック
        cancelBtn.setOnClickListener {
            // No result is set, so the caller receives RESULT_CANCELED.
            finish()
        }

        // 貼り付けボタンクリック
        pasteBtn.setOnClickListener {

            // 貼り付け画像取得
            var photoDrawable: BitmapDrawable = photoImageView.drawable as BitmapDrawable
            // This is the full-resolution decoded bitmap, not the on-screen rendering, so the
            // matrix maps its pixels directly.
            var userBitmap: Bitmap = photoDrawable.bitmap

            // マスク画像取得
            val maskBitmap: Bitmap = BitmapFactory.decodeResource(this.resources, clipmaskResourceId)

            // The output is exactly the mask's size, so the mask's shape sets the cutout's bounds.
            val compositeBitmap = Bitmap.createBitmap(maskBitmap.width, maskBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas()
            canvas.setBitmap(compositeBitmap)
            var paint = Paint()
            paint.isFilterBitmap = false
            // This assumes the frame is centred horizontally. For example, a 1080px-wide screen
            // and an 800px mask give 140.
            val baseBitmapStartX = ((CommonUtil.getScreenSize(this).width - maskBitmap.width)/2).toFloat()
            val baseBitmapStartY = CommonUtil.dp2px(this, 100).toFloat()                        // 上端からの固定オフセット
            val userImageMatrix = photoImageView.imageMatrix
            // Moving by the frame's origin converts view coordinates into coordinates of the
            // mask-sized bitmap.
            userImageMatrix.postTranslate(-baseBitmapStartX, -baseBitmapStartY)
            canvas.drawBitmap(userBitmap, userImageMatrix, paint)

            // ベースとなるビットマップの上にマスク画像を描画する
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            // DST_IN keeps the photo only where the mask is opaque and scales its alpha by the
            // mask's alpha, so pixels outside the frame become transparent.
            canvas.drawBitmap(maskBitmap, 0f, 0f, paint)
            // Clearing the mode keeps later draws with this paint normal.
            paint.xfermode = null
            // 画像データをDBに登録
            val sqlLiteManager = SQLiteManager(this)
            // Position is stored in dp. The y value adds the toolbar height so it is measured from
            // the top of the window content rather than below the toolbar.
            val posX = CommonUtil.px2dp(this, baseBitmapStartX.toInt())
            val posY = CommonUtil.px2dp(this,
                baseBitmapStartY.toInt() + toolbar.height)// ツールバーの高さを足す
            val width = CommonUtil.px2dp(this, compositeBitmap.width)
            val height = CommonUtil.px2dp(this, compositeBitmap.height)

            // A missing page extra is stored as page 0.
            val page = intent.getIntExtra("page", 0)
            val imagePath   = intent.getStringExtra("imagePath")
            sqlLiteManager.insertPhoto(
                posX,
                posY,
                width,
                height,
                page,
                imagePath
            )

            // DBから登録時のphotoIDを取得する
            val photoID = SQLiteManager(this).maxPhotoID
            // Groups ids into folders of 100. For example, ids 0–99 go to 100, 250 goes to 300,
            // and 300 goes to 400.
            val dirName = photoID / 100 * 100 + 100
            // 画像を保存する
            val path = "${this.filesDir.path}/image/canvas/photo/${dirName}"
            val filename = "${path}/${photoID}_photo@2x.png"
            val imagePath2 = "${path}/${photoID}_basephoto@2x.jpg"
            val f = File(path)
            // mkdirs creates every missing parent of the bucket folder.
            f.mkdirs()
            val os = FileOutputStream(filename)   // ストリームの作成
            // PNG keeps the transparency from the mask step. The quality value has no effect for
            // PNG.
            val compressBool = compositeBitmap.compress(Bitmap.CompressFormat.PNG, 100, os) // PNGファイルに変換
            os.close()
            // A failed write is only logged, and the database row and the result still go ahead.
            if (!compressBool) {
                CommonUtil.log("xxxxx 画像ファイルのローカル保存失敗!!!!!")
            }

            // 合成前処理画像
            val screenSize = CommonUtil.getScreenSize(this)
            val scaleXRate = screenSize.width.toFloat()/userBitmap.width
            val scaleYRate = screenSize.height.toFloat()/userBitmap.height
            // The cap at 1 means the image is only ever shrunk. For example, on a 1080x1920 screen
            // a 4000x3000 photo gives min(0.27, 0.64) = 0.27, which makes it about 1080x810.
            var rate = Math.min(1f, Math.min(scaleXRate, scaleYRate))
            val resizedWidth = (userBitmap.width * rate).toInt()
            val resizedHeight = (userBitmap.height * rate).toInt()
            val originBitmapResized = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888)
            val originCanvas = Canvas()
            originCanvas.setBitmap(originBitmapResized)
            val originPaint = Paint()
            originPaint.isFilterBitmap = false
            val rotationMatrixOrigin = Matrix()
            // The scaled copy already has the target size, so it is drawn with an identity matrix
            // at the origin.
            val contentBitmap = Bitmap.createScaledBitmap(userBitmap, resizedWidth, resizedHeight, true)
            originCanvas.drawBitmap(contentBitmap, rotationMatrixOrigin, originPaint)
            val os2 = FileOutputStream(imagePath2)   // ストリームの作成
            // JPEG has no alpha channel, so this is the unmasked source photo.
            val compressBool2 = originBitmapResized.compress(Bitmap.CompressFormat.JPEG, 80, os2) // JPEGファイルに変換
            os2.close()
            if (!compressBool2) {
                CommonUtil.log("xxxxx 画像ファイルのローカル保存失敗!!!!!")
            }
            //End：合成前処理画像

            val intent: Intent = getIntent()
            // The launching intent is sent back with the id added, so the caller also gets its own
            // extras back.
            intent.putExtra(Config.IntentKey.PHOTO_ID.name, photoID)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's up button closes the editor just like cancel, with no result set.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
