/*
 * Lets the user pan and pinch-zoom a chosen photo under a fixed red frame, previews the framed
 * area on a sticky-note view, and saves that crop as a JPEG with a database record. onCreate
 * decodes the image from the "imagePath" URI and, after the first layout, calls previewHusen;
 * every drag or scale step calls previewHusen again, which re-clips the photo and keeps the result
 * in saveImage. The done menu item writes saveImage to app storage, records it and finishes with
 * RESULT_OK. saveImage is only assigned by previewHusen, so done relies on at least one earlier
 * previewHusen call.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.io.File
import java.io.FileOutputStream

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.Husen

class ImageSharePhotoEditActivity : AppCompatActivity() {

    /**
     * True only while a one-finger gesture that began with ACTION_DOWN is moving; once more
     * pointers appear it stays false until the next ACTION_DOWN, so a pinch never also pans.
     */
    var startDrag = false
    lateinit var scaleDetector: ScaleGestureDetector
    /**
     * Last finger position in photoLayout coordinates; each move shifts the image by the change
     * since this point.
     */
    lateinit var touchPoint: Point
    lateinit var saveImage: Bitmap
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_share_photo_edit)
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item: MenuItem ->

            when (item.itemId) {
                R.id.done -> {
                    //set bitmap and insert record
                    val dir = this.filesDir
                    val pathRoot = dir.path + Config.MY_USERIMG_FOLDER + "/"
                    File(pathRoot).mkdirs()
                    // The new row's id names both files; depending on whether compression
                    // succeeds, the row is then either completed or deleted.
                    val imageId: Int = SQLiteManager(this).insertPreUserImage()
                    val fileNameShort = "user/" + imageId + ".jpg"
                    val fileName = pathRoot + imageId + "@2x.jpg"
                    val fos = FileOutputStream(fileName)
                    // JPEG at quality 80; compress reports failure as false rather than throwing.
                    if (saveImage.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
                        CommonUtil.log("save!! $fileName")
                        SQLiteManager(this).addUserImageHusen(fileNameShort, imageId)
                    } else {
                        CommonUtil.log("save false!! $fileName")
                        SQLiteManager(this).deleteUserImageHusenWithHusenId(imageId)
                    }
                    fos.close()


                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
            true
        }
        //touchEvent listener
        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val wantToScale = detector.scaleFactor
                // scaleFactor is relative to the previous scale event, so it is clamped to 0.1..5
                // and multiplied into the view's current scale: factor 1.1 on scaleX 2.0 gives
                // 2.2.
                val scale = Math.max(0.1f, Math.min(wantToScale, 5.0f))

                findViewById<ImageView>(R.id.photoImageView).scaleX =
                    findViewById<ImageView>(R.id.photoImageView).scaleX * scale

                findViewById<ImageView>(R.id.photoImageView).scaleY =
                    findViewById<ImageView>(R.id.photoImageView).scaleY * scale

                previewHusen()

                return true
            }
        })
        // The scale detector sees every event first; returning true keeps the layout receiving the
        // whole gesture.
        findViewById<FrameLayout>(R.id.photoLayout).setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            val currentX = event.x.toInt()
            val currentY = event.y.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startDrag = if (event.pointerCount == 1) {
                        touchPoint = Point(currentX, currentY)
                        true
                    } else {
                        false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Any extra pointer during a move cancels the drag for the rest of the
                    // gesture.
                    if (event.pointerCount != 1 || !startDrag) {
                        startDrag = false
                    } else {
                        // Finger at (100,200) moving to (130,190) shifts the image by +30 and -10,
                        // then touchPoint becomes (130,190) for the next step.
                        val mvX = currentX - touchPoint.x
                        val mvY = currentY - touchPoint.y
                        findViewById<ImageView>(R.id.photoImageView).x = findViewById<ImageView>(R.id.photoImageView).x + mvX
                        findViewById<ImageView>(R.id.photoImageView).y = findViewById<ImageView>(R.id.photoImageView).y + mvY
                        previewHusen()
                        touchPoint = Point(currentX, currentY)
                    }
                }
            }
            true
        }
        findViewById<Husen>(R.id.previewHusen).textColor = this.getColor(R.color.BASE_COLOR)
        findViewById<Husen>(R.id.previewHusen).text = getString(R.string.imageshareLongerMsg)
        // Disabled and locked so the preview only shows the crop and ignores edits.
        findViewById<Husen>(R.id.previewHusen).isEnabled = false
        findViewById<Husen>(R.id.previewHusen).setLock(true)
        findViewById<FrameLayout>(R.id.previewHusenWrapLayout).setOnClickListener {
            // Disabled while the height animation runs so repeated taps cannot start overlapping
            // animations; onAnimationEnd enables it again.
            findViewById<FrameLayout>(R.id.previewHusenWrapLayout).isEnabled = false
            val toH: Int
            val newMsg: String
            // Toggles between collapsed and expanded: at or below HUSEN_HEIGHT it grows to
            // bottomLayout's height minus two HUSEN_HEIGHTs (800 and 100 px give 600), otherwise
            // it shrinks back to HUSEN_HEIGHT.
            if (findViewById<Husen>(R.id.previewHusen).height <= resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)){
                toH = findViewById<FrameLayout>(R.id.bottomLayout).height - resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT) *2
                newMsg = getString(R.string.imageshareShorterMsg)
            } else {
                toH = resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
                newMsg = getString(R.string.imageshareLongerMsg)
            }
            // Animates the "height" property from the current height to toH over 200 ms.
            val pvhH = PropertyValuesHolder.ofInt("height", findViewById<Husen>(R.id.previewHusen).height, toH)
            val anim = ObjectAnimator.ofPropertyValuesHolder(findViewById<Husen>(R.id.previewHusen), pvhH)
            anim.addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The prompt text is switched only once the resize finishes, so it matches the
                    // new size.
                    findViewById<Husen>(R.id.previewHusen).text = newMsg
                    findViewById<FrameLayout>(R.id.previewHusenWrapLayout).isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            anim.duration = 200
            anim.start()
        }

        //get photo & to bitmap & set to imageview
        val uri = Uri.parse(intent.getStringExtra("imagePath"))
        val fd = contentResolver.openFileDescriptor(uri, "r")
            ?: return

        val bitmap = BitmapFactory.decodeFileDescriptor(fd.fileDescriptor)
        fd.close()
        val drawable = BitmapDrawable(resources, bitmap)
        drawable.setAntiAlias(false)
        drawable.tileModeX = Shader.TileMode.REPEAT
        drawable.tileModeY = Shader.TileMode.REPEAT
        val viewTreeObserver = findViewById<ImageView>(R.id.photoImageView).viewTreeObserver
        // Clipping needs redFrame's laid-out position, so the first preview waits for layout; the
        // listener removes itself so this runs once.
        viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<ImageView>(R.id.photoImageView).viewTreeObserver.removeOnGlobalLayoutListener(this)
                previewHusen()
            }
        })

        findViewById<ImageView>(R.id.photoImageView).setImageBitmap(bitmap)
    }

    fun previewHusen(){
        // Crops whatever part of the moved and scaled photo lies under redFrame, using its x and y
        // with its layout-param width and height.
        saveImage = CommonUtil.clipImage(
            this, findViewById(R.id.photoImageView),
            findViewById<View>(R.id.redFrame).x.toInt(), findViewById<View>(R.id.redFrame).y.toInt(), findViewById<View>(R.id.redFrame).layoutParams.width, findViewById<View>(R.id.redFrame).layoutParams.height
        )
        findViewById<Husen>(R.id.previewHusen).setTempImage(saveImage)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home button closes the screen without setting a result, unlike done.
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Supplies the done item that the toolbar's menu item listener handles.
        this.menuInflater.inflate(R.menu.bg_select_actionbar_menu, menu)
        return true
    }
}
