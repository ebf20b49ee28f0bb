/*
 * Drives the canvas photo flows end to end under Robolectric with native graphics, so bitmaps
 * really encode and decode and pixel colours can be checked. Helpers set up state directly: a
 * USER_PHOTO row with its PNG and JPEG files, or a gallery picture in the cache. They wait for a
 * photo's PaintPartsView to load and make touches: drags through TestSupport, long presses and
 * taps through CanvasJobSupport, and raw multi-pointer MotionEvents built by fingers and pair.
 * Results are read from the database row, the files on disk, the image matrix and the activities
 * Robolectric records as started, whose results are handed back by hand with receiveResult.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import jp.velrilio.quickmemo.CanvasJobSupport.context
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.canvas.ContextPictureMenuView
import jp.velrilio.quickmemo.view.canvas.PaintPartsPreviewFragment
import jp.velrilio.quickmemo.view.canvas.PaintPartsView
import jp.velrilio.quickmemo.view.canvas.photo.PhotoEditActivity
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** C13: a photo picked from the gallery, clipped in PhotoEditActivity, pasted onto the canvas and handled there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasPhotoTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    /**
     * Files are grouped in folders of 100 ids, each named after the next hundred: id 7 gives 7 /
     * 100 * 100 + 100 = 100, id 100 gives 200 and id 199 gives 200.
     */
    private fun photoDir(id: Int) = File(context.filesDir, "image/canvas/photo/${id / 100 * 100 + 100}")

    /** A photo pasted in an earlier session on [page]: its USER_PHOTO row and both files; returns its id. */
    private fun storePhoto(page: Int, ty: Int = 160, size: Int = 120): Int {
        // The row goes in first and its id is read back as the largest photo id, so this relies on
        // the new row being the newest one.
        SQLiteManager(context).insertPhoto(40, ty, size, size, page, "file:///gallery.png")
        val id = SQLiteManager(context).maxPhotoID
        photoDir(id).mkdirs()
        // Both files hold the same solid red square: the photo as lossless PNG at quality 100, the
        // base photo as JPEG at quality 80.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(photoDir(id), "${id}_photo@2x.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(photoDir(id), "${id}_basephoto@2x.jpg").outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return id
    }

    /** What the gallery hands over: a blue picture larger than the clip. */
    private fun galleryPicture(): Uri {
        // Written to the cache directory and passed on as a file Uri, which the tests later expect
        // to find in the row's asset_url.
        val picture = File(context.cacheDir, "gallery.png")
        val bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(picture)
    }

    private fun photoRow(id: Int) = SQLiteManager(context).select("SELECT * FROM USER_PHOTO WHERE photo_id = ?", arrayOf(id))

    /** The photo [id] on the canvas of [page], once its bitmap has loaded. */
    private fun onCanvas(activity: MainActivity, id: Int, page: Int = activity.getCurrentPage()): PaintPartsView {
        var view: PaintPartsView? = null
        // idleUntil keeps the looper running until the block returns true. singleOrNull gives null
        // both while no view has the id and when more than one has it, so the wait goes on in
        // either case. A non-null imageMatrix is taken as the bitmap having loaded.
        TestSupport.idleUntil {
            view = activity.canvasViews[page].children.filterIsInstance<PaintPartsView>().singleOrNull { it.photoId == id }
            view?.imageMatrix != null
        }
        return view!!
    }

    /** Centre of the photo's image in window coordinates. */
    private fun centre(photo: PaintPartsView): Pair<Float, Float> {
        val location = IntArray(2).also { photo.getLocationInWindow(it) }
        // The view's window origin, plus the image's offset inside the view, plus half the image
        // size. For example, a view at (0, 300) with imageX 40, imageY 160 and a 120 px image
        // gives (100, 520).
        return Pair(location[0] + photo.imageX + photo.imageWidth / 2, location[1] + photo.imageY + photo.imageHeight / 2)
    }

    private fun dragPhoto(activity: MainActivity, photo: PaintPartsView, dx: Float, dy: Float) {
        val (x, y) = centre(photo)
        // Pressed on the photo's centre and dragged through the decor view, so the canvas's own
        // touch handling sees the whole gesture; settle lets the drop handling finish before any
        // assertion.
        TestSupport.drag(activity.window.decorView, x, y, x + dx, y + dy, steps = 10)
        ScreenSupport.settle()
    }

    /** Long press on the photo, then a tap on the picture menu's button [index] (0 move, 1 share). */
    private fun pictureMenu(activity: MainActivity, photo: PaintPartsView, index: Int) {
        val (x, y) = centre(photo)
        CanvasJobSupport.longPressWindow(activity, x, y)
        // The long press must open exactly one picture menu; single fails on none or several.
        val menu = CanvasJobSupport.overlay(activity).filterIsInstance<ContextPictureMenuView>().single()
        // Buttons are picked by position among the layout's children, so index follows the menu's
        // button order.
        val button = menu.findViewById<LinearLayout>(R.id.contextMenuButtonLayout).getChildAt(index)
        CanvasJobSupport.centreOf(button).let { (bx, by) -> CanvasJobSupport.tapWindow(activity, bx, by) }
        // Tapping either button must also dismiss the menu.
        assertTrue("the menu closes", CanvasJobSupport.overlay(activity).none { it is ContextPictureMenuView })
    }

    /** Fingers on [view]: each step lists the pointers' positions (view coordinates); pointers join and leave one by one. */
    private fun fingers(view: View, vararg steps: List<Pair<Float, Float>>) {
        // All events share one down time, which marks them as a single gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, points: List<Pair<Float, Float>>) {
            // Pointer ids equal their list index, so a finger keeps the same id from step to step.
            val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
            // Arguments after the coords are metaState 0, buttonState 0, x and y precision 1,
            // deviceId 0, edgeFlags 0, the touchscreen source and flags 0.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            // Sent to the given view directly, not through the window, so only that view and its
            // children receive it.
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        val first = steps.first()
        // For two-finger steps this sends DOWN with the first finger, then POINTER_DOWN for index
        // 1 carrying both fingers. The index is packed into the action's pointer-index bits, e.g.
        // (2 - 1) shl 8 or 5.
        send(MotionEvent.ACTION_DOWN, first.take(1))
        for (n in 2..first.size) send(MotionEvent.ACTION_POINTER_DOWN or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), first.take(n))
        // A MOVE is sent for every step, the first included, so the first MOVE repeats the down
        // positions.
        steps.forEach { send(MotionEvent.ACTION_MOVE, it) }
        val last = steps.last()
        // Fingers leave from the highest index down, at the last step's positions. Each POINTER_UP
        // still lists the finger that is lifting, as Android's event model requires, then UP
        // carries the last one.
        for (n in last.size downTo 2) send(MotionEvent.ACTION_POINTER_UP or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last.take(n))
        send(MotionEvent.ACTION_UP, last.take(1))
        // Drains the looper so work posted by the touch handlers has run before the caller
        // asserts.
        TestSupport.idle()
    }

    /** Two fingers [span] apart around ([cx], [cy]), turned [degrees] clockwise. */
    private fun pair(cx: Float, cy: Float, span: Float, degrees: Double): List<Pair<Float, Float>> {
        // The points sit span / 2 either side of the centre along the angle; angles grow clockwise
        // because screen y points down. At 90° with span 120, dx ≈ 0 and dy = 60, giving (cx, cy -
        // 60) and (cx, cy + 60). At 45° with span 200, each finger is about 70.7 px off in both x
        // and y.
        val dx = (span / 2 * Math.cos(Math.toRadians(degrees))).toFloat()
        val dy = (span / 2 * Math.sin(Math.toRadians(degrees))).toFloat()
        return listOf(Pair(cx - dx, cy - dy), Pair(cx + dx, cy + dy))
    }

    /**
     * getValues fills the matrix row by row: [0] x scale, [2] x translation, [3] y skew, [5] y
     * translation.
     */
    private fun matrixValues(view: ImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }

    @Test
    fun galleryPhotoIsClippedAndPastedOntoTheCanvas() {
        val activity = CanvasJobSupport.launchCanvas()
        val decor = activity.window.decorView
        // A long press on an empty spot at 60 % of the height opens the canvas context menu; its
        // first button adds a photo.
        CanvasJobSupport.longPressWindow(activity, decor.width / 2f, decor.height * 0.6f)
        val menu = CanvasJobSupport.overlay(activity).filterIsInstance<ContextMenuView>().single()
        val photoButton = menu.findViewById<LinearLayout>(R.id.contextMenuButtonLayout).getChildAt(0)
        CanvasJobSupport.centreOf(photoButton).let { (x, y) -> CanvasJobSupport.tapWindow(activity, x, y) }
        // The photo button starts a gallery pick for a result; Robolectric records the intent
        // instead of running it.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)

        val picture = galleryPicture()
        // Returning the picture to MainActivity makes it start PhotoEditActivity for a result, and
        // the editor is then built by hand from that recorded intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PhotoEditActivity::class.java.name, edit.intent.component!!.className)
        val editor = Robolectric.buildActivity(PhotoEditActivity::class.java, edit.intent).setup().get()
        TestSupport.idle()

        // A two-finger twist turns the picture a quarter turn clockwise.
        val image = editor.findViewById<ImageView>(R.id.photoImageView)
        val (cx, cy) = Pair(image.width / 2f, image.height / 2f)
        // Ten steps at 0°, 10°, … 90°, 120 px apart around the view's centre, so the fingers turn
        // 90° in all.
        fingers(image, *(0..9).map { pair(cx, cy, 120f, it * 10.0) }.toTypedArray())
        val turned = matrixValues(image)
        // For a rotation θ with scale s, m[0] = s cos θ and m[3] = s sin θ, so atan2 gives θ
        // whatever the scale; 90° within 1° means a quarter turn clockwise.
        assertEquals(90.0, Math.toDegrees(Math.atan2(turned[3].toDouble(), turned[0].toDouble())), 1.0)

        // The round clip (second button), then paste.
        TestSupport.tap(editor.findViewById(R.id.clip1Btn))
        TestSupport.tap(editor.findViewById(R.id.pasteBtn))
        assertTrue(editor.isFinishing)
        // The editor's result code and intent are fed back to MainActivity by hand, which lets the
        // canvas store the paste.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)

        // The pasted photo is taken to be the newest row.
        val id = SQLiteManager(context).maxPhotoID
        val row = photoRow(id).single()
        // Integer columns come back as Long: the row belongs to note 1 and page 0, and it records
        // the gallery Uri as asset_url.
        assertEquals(listOf(1L, 0L, picture.toString()), listOf(row["note_id"], row["page"], row["asset_url"]))
        // On the canvas where the clip was, at the clip's size.
        val photo = onCanvas(activity, id)
        assertEquals(listOf(40f, 240f), listOf(photo.imageX, photo.imageWidth))
        // The clip shape cuts the corners out of the blue square.
        val clipped = BitmapFactory.decodeFile(File(photoDir(id), "${id}_photo@2x.png").path)
        // Pixel (0, 0) lies outside the round clip and must be transparent, while the centre keeps
        // the picture's blue.
        assertEquals(Color.TRANSPARENT, clipped.getPixel(0, 0))
        assertEquals(Color.BLUE, clipped.getPixel(clipped.width / 2, clipped.height / 2))
        assertTrue(File(photoDir(id), "${id}_basephoto@2x.jpg").exists())
    }

    @Test
    fun dragAndPinchInTheEditorAndPinchOnTheCanvasIsSaved() {
        // The editor is opened directly with the picture's Uri string as imagePath, without the
        // canvas.
        val editor = Robolectric.buildActivity(PhotoEditActivity::class.java,
            Intent(context, PhotoEditActivity::class.java).putExtra("imagePath", galleryPicture().toString())).setup().get()
        val image = editor.findViewById<ImageView>(R.id.photoImageView)
        // One finger moves the picture with it.
        fingers(image, listOf(100f to 100f), listOf(115f to 120f), listOf(130f to 140f))
        assertEquals(listOf(30f, 40f), matrixValues(image).let { listOf(it[2], it[5]) })
        // Two fingers (on a diagonal, so both stay on the photo below) spread from 200 to 300 px apart:
        // it grows from where the pinch took hold (260 px, past the slop).
        val spread = listOf(200f, 260f, 280f, 300f)
        // At 45° around (160, 200), a 300 px span puts the fingers at about (53.9, 93.9) and
        // (266.1, 306.1). The expected scale is 300 / 260 ≈ 1.154, not 300 / 200 = 1.5.
        fingers(image, *spread.map { pair(160f, 200f, it, 45.0) }.toTypedArray())
        assertEquals(300f / 260f, matrixValues(image)[0], 0.01f)

        val id = storePhoto(0, ty = 60, size = 240)
        val activity = CanvasJobSupport.launchCanvas()
        val (cx, cy) = centre(onCanvas(activity, id))
        // The same spread, sent through the decor view around the photo's centre on the canvas.
        fingers(activity.window.decorView, *spread.map { pair(cx, cy, it, 45.0) }.toTypedArray())
        ScreenSupport.settle()
        // The saved scale is column a, read back as a Double: 300 / 260 ≈ 1.154, within 0.01.
        assertEquals(300.0 / 260, photoRow(id).single()["a"] as Double, 0.01)
    }

    @Test
    fun pinchInOnAPhotoBelowFullSizeShrinksItByTheFactor() {
        val id = storePhoto(0, ty = 40, size = 640)
        // The photo starts at half scale in both a and d.
        SQLiteManager(context).update("UPDATE USER_PHOTO SET a = 0.5, d = 0.5 WHERE photo_id = ?", arrayOf(id))
        val activity = CanvasJobSupport.launchCanvas()
        val (cx, cy) = centre(onCanvas(activity, id))
        // Taking hold 360 px apart, the fingers close to half that: half of 0.5.
        fingers(activity.window.decorView, *listOf(420f, 360f, 270f, 180f).map { pair(cx, cy, it, 45.0) }.toTypedArray())
        ScreenSupport.settle()
        assertEquals(0.25, photoRow(id).single()["a"] as Double, 0.01)
    }

    @Test
    fun canvasWithAPhotoWhoseFileIsMissingStillOpensItsMenu() {
        val id = storePhoto(0)
        // Only the clipped PNG is removed; the row and the base JPEG stay.
        File(photoDir(id), "${id}_photo@2x.png").delete()
        val activity = CanvasJobSupport.launchCanvas()
        // Even with the photo file unreadable, the canvas must open and answer a tap on empty
        // space with its menu.
        CanvasJobSupport.tapEmptyCanvas(activity)
        assertTrue(CanvasJobSupport.overlay(activity).any { it is CanvasMenuView })
    }

    @Test
    fun photoDroppedPastTheEdgeGoesToTheNextPageAndOnTheTrashIsDeletedAfterConfirm() {
        val moved = storePhoto(0)
        val deleted = storePhoto(0, ty = 60)
        val activity = CanvasJobSupport.launchCanvas()
        // More than half of it past the right edge: it goes to the next page, centred.
        dragPhoto(activity, onCanvas(activity, moved), 240f, 0f)
        val onNext = onCanvas(activity, moved, page = 1)
        // On page 1 it lands with imageX 100, and its row now stores page 1 and tx 100.0.
        assertEquals(100f, onNext.imageX)
        assertEquals(listOf(1L, 100.0), photoRow(moved).single().let { listOf(it["page"], it["tx"]) })

        val photo = onCanvas(activity, deleted)
        val bgHeight = jp.velrilio.quickmemo.util.CommonUtil.getBgHeight(activity)
        // Cancel keeps it and puts it back on the page; yes deletes the row and files.
        dragPhoto(activity, photo, 0f, bgHeight - photo.imageY)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_NEGATIVE)
        // After cancel, the photo must fit within bgHeight again and keep its row.
        assertTrue(photo.imageY + photo.imageHeight <= bgHeight)
        assertEquals(1, photoRow(deleted).size)
        dragPhoto(activity, photo, 0f, bgHeight - photo.imageY)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(photoRow(deleted).isEmpty())
        assertFalse(File(photoDir(deleted), "${deleted}_photo@2x.png").exists())
        // Page 0 has no photo left, because the first one moved to page 1 and the second was
        // deleted.
        assertTrue(activity.canvasViews[0].children.none { it is PaintPartsView })
    }

    @Test
    fun tapShowsTheFullPhotoAndLongPressSharesItOrMovesItToAnotherNote() {
        // addNote returns the new note's id, which is later compared with the row's note_id and
        // the current note.
        val work = SQLiteManager(context).addNote(1, "Work", false)
        val id = storePhoto(2)
        // The canvas opens on page 2, where the photo is, so onCanvas can use its default of the
        // current page.
        PropertyDirector.getInstance(context).lastPage = 2
        val activity = CanvasJobSupport.launchCanvas()
        val photo = onCanvas(activity, id)

        // A tap shows the full photo; a tap on it closes it.
        CanvasJobSupport.tapWindow(activity, centre(photo).first, centre(photo).second)
        val preview = activity.supportFragmentManager.fragments.filterIsInstance<PaintPartsPreviewFragment>().single()
        val full = preview.requireView().findViewById<ImageView>(R.id.photoView)
        // The full image loads later; the test waits for its drawable before tapping it.
        TestSupport.idleUntil { full.drawable != null }
        TestSupport.tap(full)
        assertTrue(activity.supportFragmentManager.fragments.none { it is PaintPartsPreviewFragment })

        pictureMenu(activity, photo, 1)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The share goes through a FileProvider content Uri for the base JPEG, not the clipped
        // PNG; folder 100 holds ids below 100.
        assertEquals(listOf("jp.velrilio.quickmemo.fileprovider", "/photo/100/${id}_basephoto@2x.jpg"), listOf(uri.authority, uri.path))
        // The bytes read back through the content resolver must equal the file's bytes.
        assertArrayEquals(File(photoDir(id), "${id}_basephoto@2x.jpg").readBytes(),
            context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        pictureMenu(activity, photo, 0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The move button starts a note picker for a result, with MOVE_TYPE set to photo.
        assertEquals("photo", picker.intent.getStringExtra("MOVE_TYPE"))
        // ShareMailActivity is opened from the recorded intent; choosing Work sets its result,
        // which is then forwarded to MainActivity.
        val notes = ScreenSupport.followIntent<ShareMailActivity>(picker.intent)
        ScreenSupport.tapRow(notes.findViewById(R.id.noteList), "Work")
        shadowOf(activity).receiveResult(picker.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        ScreenSupport.settle()

        assertEquals(work.toLong(), photoRow(id).single()["note_id"])
        assertEquals(work, PropertyDirector.getInstance(context).noteId)
        // The canvas now shows Work at the photo's page, the photo on it.
        assertEquals(2, activity.getCurrentPage())
        // onCanvas returns only once the photo is on the current page's canvas, so this call
        // checks that the photo is shown.
        onCanvas(activity, id)
    }
}
