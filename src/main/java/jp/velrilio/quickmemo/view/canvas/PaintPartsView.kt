/*
 * Shows one stored photo on the canvas and lets the user drag it, pinch-zoom it, tap it for a
 * preview and long-press it for a context menu. The constructor reads position, page and depth
 * from the UserPhotoDAO and loads the bitmap with Glide. When the bitmap arrives, it builds
 * imageMatrix from the stored affine values and clamps the image on screen. onTouch passes touches
 * inside the image bounds to a ScaleGestureDetector and a GestureDetector; both edit imageMatrix
 * in place and copy it back to the ImageView. Progress is reported through synchronous local
 * broadcasts, and isContextMode turns off most of the handling.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.UserPhotoDAO
import jp.velrilio.quickmemo.util.CommonUtil

/**
 * 画像のデータ構造。
 *
 */
class PaintPartsView : CanvasObject, View.OnTouchListener {

    private lateinit var photoImageView: ImageView
    /**
     * Holds the photo's transform. It is null until the Glide bitmap arrives, unless
     * getMatrixValue first fills it from the ImageView. Gestures mutate this object, then reassign
     * it to photoImageView and invalidate.
     */
    var imageMatrix: Matrix? = null

    val photoDAO: UserPhotoDAO
    var photoId: Int = -1
    var assetURL = ""
    var imgName = ""
    // ページ番号
    var page = 0
    var shadowed: Boolean = false
    var framed: Boolean = false
    /**
     * When true, onTouch and most gesture callbacks return false at once, so the photo cannot be
     * moved, scaled or previewed.
     */
    var isContextMode = false
    private var _gestureDetector: GestureDetector? = null
    private var _scaleGestureDetector: ScaleGestureDetector? = null

    private lateinit var _touchPoint: PointF
    /**
     * Tracks the pinch lifecycle; _isScaleEnd keeps END_MOVING_PHOTO from being broadcast while a
     * pinch is still active.
     */
    private var _isScaleEnd = true
    private var _isScaleStart: Boolean = false
    private lateinit var startImagePoint: PointF

    private val onGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent?): Boolean {
            if (isContextMode) {
                return false
            }
            bringToFront()
            val x = e!!.x
            val y = e.y
            startImagePoint = PointF(photoImageView.x, photoImageView.y)
            _touchPoint = PointF(x, y)
            // Stops the parent from intercepting the rest of the gesture so the drag stays with
            // this view; onTouch releases it again on ACTION_UP.
            parent.requestDisallowInterceptTouchEvent(true)
            val intent = Intent()
            intent.putExtra("photoId", photoId)
            // Sent synchronously, so receivers run before onDown returns.
            intent.action = Config.IntentKey.START_MOVING_PHOTO.name
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (isContextMode) {
                return false
            }
            // distanceX/Y are the previous position minus the current one, so negating them makes
            // the image follow the finger: a 10 px move right arrives as -10 and translates by
            // +10.
            val disX = -distanceX
            val disY = -distanceY
            imageMatrix!!.postTranslate(disX, disY)
            photoImageView.imageMatrix = imageMatrix
            photoImageView.invalidate()

            val intent = Intent()
            // Sent on every scroll step, not only the first.
            intent.action = Config.IntentKey.OPEN_TRASH_CAN.name
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        override fun onLongPress(e: MotionEvent?) {
            val intent = Intent()
            intent.action = Config.IntentKey.SHOW_PICTURE_CONTEXT_MENU.name
            intent.putExtra(Config.IntentKey.PHOTO_ID.name, photoId)
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        }

        override fun onShowPress(e: MotionEvent?) {
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (isContextMode) {
                return false
            }
            // The fragment is created first to check whether its image exists; if not, a short
            // toast is shown instead, and the tap is still reported as handled.
            val paintPartsPreviewFragment = PaintPartsPreviewFragment.newInstance(photoId)
            if (paintPartsPreviewFragment.existImage(context, photoId)) {
                val fm = (context as AppCompatActivity).supportFragmentManager
                paintPartsPreviewFragment.show(fm, "")
            } else {
                val text = R.string.toastFailPhotoPreview
                val duration = Toast.LENGTH_SHORT

                val toast = Toast.makeText(context, text, duration)
                toast.show()
            }
            return true
        }
    }

    constructor(context: AppCompatActivity, photoDAO: UserPhotoDAO) : super(context) {
        this.photoDAO = photoDAO
        // Fills the parent; the photo's position comes from the matrix, not from layout.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val view = LayoutInflater.from(context)
                .inflate(R.layout.paintparts_layout, this, true)
        photoImageView = view.findViewById(R.id.photoImageView)
        // MATRIX scale type makes the ImageView draw through imageMatrix, so translation and scale
        // live there.
        photoImageView.scaleType = ImageView.ScaleType.MATRIX
        depthUpdateTime = photoDAO.depth_update_time!!.time
        assetURL = photoDAO.asset_url
        page = photoDAO.page
        depth = photoDAO.depth

        photoId = photoDAO.photo_id
        val baseImgName = (photoId / 100 * 100 + 100).toString()
        val filesDir = context.getFilesDir()
        val imgURL = filesDir.path + "/image/canvas/photo/" +
                baseImgName + "/" + photoId + "_photo@2x.png"
        // The load is asynchronous, so the matrix, imageWidth and imageHeight keep their pre-load
        // values until onResourceReady runs; the listener and detectors below are installed before
        // that.
        Glide.with(context)
                .asBitmap()
                .load(imgURL)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>? ) {
                        photoImageView.setImageBitmap(resource)
                        val a = photoDAO.a
                        val b = photoDAO.b
                        // The stored dp offsets are summed and truncated to whole dp before
                        // conversion to pixels.
                        val tx = CommonUtil.dp2px(context, (photoDAO.dpTx + photoDAO.dpX).toInt()).toFloat()
                        val c = photoDAO.c
                        val d = photoDAO.d
                        val ty = CommonUtil.dp2px(context, (photoDAO.dpTy + photoDAO.dpY).toInt()).toFloat()
                        val u = 0f
                        val v = 0f
                        val w = 1f

                        // A row-major 3x3 affine in Matrix.setValues order: indices 0-2 are a, b,
                        // tx and 3-5 are c, d, ty, while the last row stays 0, 0, 1.
                        // getMatrixValue reads these same indices back.
                        val matrixValue = floatArrayOf(
                                a, b, tx,
                                c, d, ty,
                                u, v, w
                        )
                        imageMatrix = Matrix()
                        imageMatrix!!.setValues(matrixValue)
                        // Clamps the image inside the screen width and background height. With a
                        // 1080 px screen and a 400 px wide image, tx -30 is moved to 0, and tx 800
                        // gets dx = -800 + 1080 - 400 = -120, ending at 680.
                        if (imageX < 0) {
                            val dx = -imageX
                            imageMatrix!!.postTranslate(dx, 0f)
                        }
                        if (imageX > CommonUtil.getScreenSize(context).width - imageWidth) {
                            val dx = (-imageX + CommonUtil.getScreenSize(context).width - imageWidth)
                            imageMatrix!!.postTranslate(dx, 0f)
                        }
                        if (imageY < 0) {
                            val dy = -imageY
                            imageMatrix!!.postTranslate(0f, dy)
                        }
                        if (imageY > CommonUtil.getBgHeight(context) - imageHeight) {
                            val dy = (-imageY + CommonUtil.getBgHeight(context) - imageHeight)
                            imageMatrix!!.postTranslate(0f, dy)
                        }
                        photoImageView.imageMatrix = imageMatrix
                        photoImageView.invalidate()

                        // シュリンク対応としてindex0を基点にする場合
                        // 初回画面配置のとき、dpX, dpYを処理に絡ませてindex0の場所を移動する。
                        if (photoDAO.dpX != 0 || photoDAO.dpY != 0) {
                            // Shifts by half the gap between the bitmap's pixel size and its
                            // scaled size: a 400 px wide bitmap at a = 0.5 is 200 wide, so dx is
                            // 100. This runs after the clamping above and is not clamped again.
                            val dx = (resource.width - imageWidth) / 2
                            val dy = (resource.height - imageHeight) / 2
                            imageMatrix!!.postTranslate(dx, dy)
                            photoImageView.imageMatrix = imageMatrix
                            photoImageView.invalidate()
                        }
                    }
                })
        setOnTouchListener(this)
        _gestureDetector = GestureDetector(context, onGestureListener)
        _scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The pivot is the focus captured in onScaleBegin, so fingers moving during a pinch do
            // not shift it.
            var focusX: Float = 0.toFloat()
            var focusY: Float = 0.toFloat()
            // Start scale minus one; onScale adds the one back.
            var adjustScale: Float = -1f
            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                if (isContextMode) {
                    return false
                }
                val d = getMatrixValue(4)
                // SimpleOnScaleGestureListener.onScale returns false, so scaleFactor stays
                // relative to the pinch start. The target scale is the start scale times the
                // factor, so start 2 with factor 1.5 gives 3 and start 0.5 with factor 0.5 gives
                // 0.25. Dividing by the current d makes postScale land exactly on that target.
                val scale = detector!!.scaleFactor * (adjustScale + 1)
                val newScale = scale / d
                imageMatrix!!.postScale(newScale, newScale, focusX, focusY)
                photoImageView.imageMatrix = imageMatrix
                photoImageView.invalidate()
                return super.onScale(detector)
            }

            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                if (isContextMode) {
                    return false
                }
                _isScaleStart = true
                _isScaleEnd = false
                focusX = detector!!.focusX
                focusY = detector.focusY
                // Only the vertical scale d is recorded, and onScale applies the resulting factor
                // to both axes.
                adjustScale = getMatrixValue(4)
                adjustScale -= 1
                return super.onScaleBegin(detector)
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                _isScaleStart = false
                _isScaleEnd = true
                super.onScaleEnd(detector)
            }
        })
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (isContextMode) {
            return false
        }
        val action = event!!.action
        val isActionUp = action == MotionEvent.ACTION_UP
        val eventX = event.x
        val eventY = event.y
        // Bounds come from the matrix translation and the scaled drawable size and ignore b and c,
        // so a skewed image is tested as an unskewed box.
        if (eventX < imageX || eventX > imageX + imageWidth || eventY < imageY || eventY > imageY + imageHeight) {

            // 領域をはみ出ている場合は、imageViewへの伝播を抑える。親に伝播させる。
            if (v != null) {
                val parent = v.parent
                parent?.requestDisallowInterceptTouchEvent(false)
            }

            // A pinch goes on outside the bounds, so its detector also sees the fingers lift.
            if (!_isScaleEnd) _scaleGestureDetector!!.onTouchEvent(event)
            // 次フレームとして、canvas自身へUPアクションを通知する。
            if (isActionUp && _isScaleEnd) {
                val intent = Intent()
                intent.putExtra("photoId", photoId)
                intent.action = Config.IntentKey.END_MOVING_PHOTO.name
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
            }

            return false
        }

        // The scale detector runs first so onScaleEnd can update _isScaleEnd before the up check
        // below.
        _scaleGestureDetector!!.onTouchEvent(event)
        _gestureDetector!!.onTouchEvent(event)

        // On a final lift with no pinch active, the parent may intercept again and
        // END_MOVING_PHOTO is broadcast; returning false leaves the up event unconsumed.
        if (isActionUp && _isScaleEnd) {
            if (v != null) {
                val parent = v.parent
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            val intent = Intent()
            intent.putExtra("photoId", photoId)
            intent.action = Config.IntentKey.END_MOVING_PHOTO.name
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
            return false
        }
        return true
    }

    fun getMatrixValue(index: Int): Float {
        // Falls back to the ImageView's current matrix before the bitmap has loaded, so early
        // reads still have a matrix to use.
        if (imageMatrix == null) {
            imageMatrix = photoImageView.imageMatrix
        }
        val values = FloatArray(9)
        imageMatrix!!.getValues(values)
        return values[index]
    }

    /**
     * Each getter returns one entry of the current matrix by getValues index: 0 a, 1 b, 2 tx, 3 c,
     * 4 d, 5 ty.
     */
    fun getA(): Float {
        return getMatrixValue(0)
    }

    fun getB(): Float {
        return getMatrixValue(1)
    }

    fun getTx(): Float {
        return getMatrixValue(2)
    }

    fun getC(): Float {
        return getMatrixValue(3)
    }

    fun getD(): Float {
        return getMatrixValue(4)
    }

    fun getTy(): Float {
        return getMatrixValue(5)
    }

    var imageX: Float
        get() {
            return getMatrixValue(2)
        }
        set(tx) {
            // Posts only the difference, so tx ends at the requested value: going from 50 to 80
            // translates by 30. Needs imageMatrix to be set.
            imageMatrix!!.postTranslate(tx - imageX, 0f)
            photoImageView.imageMatrix = imageMatrix
            photoImageView.invalidate()
        }

    var imageY: Float
        get() {
            return getMatrixValue(5)
        }
        set(ty) {
            imageMatrix!!.postTranslate(0f, ty - imageY)
            photoImageView.imageMatrix = imageMatrix
            photoImageView.invalidate()
        }

    val imageWidth: Float
        get() {
            val info = photoImageView.getDrawable()
            // Uses scale a only, so skew does not affect the width. Before the bitmap loads the
            // width is 0.
            return (info?.intrinsicWidth ?: 0) * getMatrixValue(0)
        }

    val imageHeight: Float
        get() {
            val value = FloatArray(9)
            photoImageView.getImageMatrix()!!.getValues(value)
            val info = photoImageView.getDrawable()
            // Mirrors imageWidth using scale d at index 4.
            return (info?.intrinsicHeight ?: 0) * getMatrixValue(4)
        }

}
