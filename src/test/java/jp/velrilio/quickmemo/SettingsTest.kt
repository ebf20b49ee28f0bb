/*
 * Exercises the settings screens end to end. Each test opens the canvas, walks into a settings row
 * through ScreenSupport, acts with finger taps, drags or toolbar clicks, and then checks both the
 * stored value, in PropertyDirector or the database, and what the canvas or the preview shows.
 * Screens started for a result are driven by passing the recorded intent and the result back
 * through Robolectric shadows. Singletons are reset before each test so settings from one test
 * cannot reach the next.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import jp.velrilio.quickmemo.ScreenSupport.addHusen
import jp.velrilio.quickmemo.ScreenSupport.answerDialog
import jp.velrilio.quickmemo.ScreenSupport.canvasHusen
import jp.velrilio.quickmemo.ScreenSupport.clickMenu
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.follow
import jp.velrilio.quickmemo.ScreenSupport.openCanvas
import jp.velrilio.quickmemo.ScreenSupport.openSettingRow
import jp.velrilio.quickmemo.ScreenSupport.query
import jp.velrilio.quickmemo.ScreenSupport.row
import jp.velrilio.quickmemo.ScreenSupport.tapRow
import jp.velrilio.quickmemo.ScreenSupport.tapWithin
import jp.velrilio.quickmemo.ScreenSupport.typePasscode
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.DateUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.edit.EditFontColorMenuView
import jp.velrilio.quickmemo.view.canvas.edit.EditFontSizeMenuView
import jp.velrilio.quickmemo.view.setting.bg.BgPhotoSetActivity
import jp.velrilio.quickmemo.view.setting.bg.BgSelectActivity
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** S1, S4-S12: the settings screens reached from the canvas menu's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        // Runs before every test, so state kept by singletons does not carry over between tests.
        TestSupport.resetSingletons()
    }

    private val context get() = ScreenSupport.context
    /**
     * Fetched on every access, so it returns the instance current after the reset.
     */
    private val pd get() = PropertyDirector.getInstance(context)
    private fun text(id: Int) = context.getString(id)

    @Test
    fun switchesAndTheDateDisplayRedrawCanvasDates() {
        // Two different epoch-second values, so the created and updated dates produce different
        // text on the date line.
        val created = 1577934000L
        val updated = 1614826800L
        val serial = addHusen(1, "dated", 0, created = created, updated = updated)
        val main = openCanvas()
        // Taken before settings open, so the later asserts show the canvas redraws this existing
        // view.
        val dateLine = canvasHusen(main, serial).findViewById<TextView>(R.id.alarmText)
        val settings = ScreenSupport.openSettings(main)
        val list = settings.findViewById<ExpandableListView>(R.id.expandableList)

        // Each switch is flipped once; the asserts below show their starting states were on, off
        // and on.
        tapWithin(list, row(list, text(R.string.settingRowDeleteAlert)).findViewById<Switch>(R.id.settingSwitch))
        tapWithin(list, row(list, text(R.string.twittercount)).findViewById<Switch>(R.id.settingSwitch))
        tapWithin(list, row(list, text(R.string.settingRowDispNews)).findViewById<Switch>(R.id.settingSwitch))
        assertFalse(pd.deleteAlert)
        assertTrue(pd.isCountForTwitter)
        assertFalse(pd.dispNews)

        // toggle1 selects the created date, toggle2 the updated date and toggle0 hides the line.
        tapWithin(list, row(list, text(R.string.settingRowDispDate)).findViewById<Button>(R.id.toggle1))
        assertEquals(PropertyDirector.DISP_DATE_TYPE.NEWDATE.rawValue, pd.dispDateType)
        assertEquals(DateUtil.getAlarmTimeString(context, 0, created), dateLine.text.toString())
        tapWithin(list, row(list, text(R.string.settingRowDispDate)).findViewById<Button>(R.id.toggle2))
        assertEquals(DateUtil.getAlarmTimeString(context, 0, updated), dateLine.text.toString())
        tapWithin(list, row(list, text(R.string.settingRowDispDate)).findViewById<Button>(R.id.toggle0))
        assertEquals(View.INVISIBLE, dateLine.visibility)
    }

    @Test
    fun rowsThatOpenNothingLeaveTheNextRowTappable() {
        val settings = ScreenSupport.openSettings()
        val list = settings.findViewById<ExpandableListView>(R.id.expandableList)

        // Taps on the labels of rows that open nothing; the following tapRow must still reach its
        // row and start BgSelectActivity.
        tapWithin(list, row(list, text(R.string.settingRowDispDate)).findViewById(R.id.settingText))
        tapWithin(list, row(list, text(R.string.twittercount)).findViewById(R.id.settingText))
        tapRow(list, text(R.string.settingRowBg), R.id.settingText)
        assertEquals(BgSelectActivity::class.java.name, shadowOf(settings).nextStartedActivity?.component?.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBuiltInBackgroundRepaintsTheCanvas() {
        val main = openCanvas()
        val select = openSettingRow<BgSelectActivity>(main, R.string.settingRowBg)
        val grid = select.findViewById<GridView>(R.id.gridView)

        // Cell p shows background p - 1, the last cell too; cell 0 is the photo button.
        assertEquals(5, grid.getItemAtPosition(grid.count - 1))
        // Per the cell rule above, child 3 shows background 2; getChildAt indexes visible
        // children, which match positions while the grid is not scrolled.
        tapWithin(grid, grid.getChildAt(3).findViewById<ImageButton>(R.id.bgImageButton))
        clickMenu(select, R.id.applyBtn)
        assertTrue(select.isFinishing)
        assertEquals(2, pd.noteBgNo)
        // The query returns the integer column as a Long, hence 2L.
        assertEquals(2L, query("SELECT bg_no FROM USER_NOTE WHERE note_id = 1")[0]["bg_no"])
        // Comparing one pixel of the resource with one pixel of the canvas background identifies
        // the bitmap; NATIVE graphics mode gives real pixel data to compare.
        val bg2 = BitmapFactory.decodeResource(main.resources, R.mipmap.bg2).getPixel(0, 0)
        assertEquals(bg2, (main.bgViewCenter.background as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGalleryPhotoSetAsBackgroundRepaintsTheCanvas() {
        val main = openCanvas()
        val select = openSettingRow<BgSelectActivity>(main, R.string.settingRowBg)
        val grid = select.findViewById<GridView>(R.id.gridView)
        val picture = File(context.cacheDir, "gallery.png")
        // A solid-colour picture, so its centre keeps the colour after any crop or scaling.
        picture.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 160, 80)) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }

        tapWithin(grid, grid.getChildAt(0).findViewById<ImageButton>(R.id.bgImageButton))
        // The first result request is the picker; answering it with the file's Uri makes the
        // select screen start the photo editor, read as the second request.
        val pick = shadowOf(select).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val edit = shadowOf(select).nextStartedActivityForResult
        val photoSet = ScreenSupport.followIntent<BgPhotoSetActivity>(edit.intent)
        TestSupport.tap(photoSet.findViewById(R.id.saveBtn))
        ScreenSupport.settle()
        assertTrue(photoSet.isFinishing)
        // The editor was built on its own, so its result code and intent are passed back to the
        // select screen by hand.
        shadowOf(select).receiveResult(edit.intent, shadowOf(photoSet).resultCode, shadowOf(photoSet).resultIntent)
        clickMenu(select, R.id.applyBtn)

        assertTrue(select.isFinishing)
        assertEquals("photo", pd.noteBgType)
        val saved = BitmapFactory.decodeFile(File(context.filesDir, "photo/bg_1@2x.jpg").path)
        val shown = (main.bgViewCenter.background as BitmapDrawable).bitmap
        for (bitmap in listOf(saved, shown)) {
            val centre = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            // Each channel must be within 3 of the written colour (40, 160, 80) to allow for JPEG
            // and scaling error; a centre pixel of (41, 158, 80) passes.
            val channels = listOf(Color.red(centre) - 40, Color.green(centre) - 160, Color.blue(centre) - 80)
            assertTrue("off by $channels", channels.all { Math.abs(it) <= 3 })
        }
    }

    @Test
    fun chosenCanvasMenuSlotsShowInTheCanvasMenu() {
        val main = openCanvas()
        val slots = openSettingRow<Activity>(main, R.string.settingRowCanvasMenu)

        // menuButton1 chooses the slot, and the list row below fills it.
        TestSupport.tap(slots.findViewById(R.id.menuButton1))
        tapRow(slots.findViewById(R.id.canvasMenuList), text(R.string.canvasMenuselectBg))
        clickMenu(slots, R.id.save_actionbar)
        // Slot 1 now holds selectbg and no row has index 2, which the canvas menu shows by hiding
        // menuButton2.
        assertEquals(listOf("1 selectbg", "3 plstrash", "4 export", "5 backup"),
            query("SELECT menu_index, name FROM USER_MENU ORDER BY menu_index").map { "${it["menu_index"]} ${it["name"]}" })

        val menu = ScreenSupport.openCanvasMenu(main)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.menuButton2).visibility)
        TestSupport.tap(menu.findViewById(R.id.menuButton1))
        // Tapping the filled slot on the canvas starts the background picker.
        assertEquals(BgSelectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun defaultTextColourIsPickedFromThePaletteAndSaved() {
        val screen = openSettingRow<Activity>(openCanvas(), R.string.settingRowDefaultTextColor)
        val palette = ScreenSupport.findAll(screen.window.decorView, EditFontColorMenuView::class.java).single()

        // The preview husen takes the colour at once, and the stored default only changes once
        // action_save is clicked.
        tapWithin(palette, palette.findViewById(R.id.fontColor2))
        assertEquals(0xFF236BAE.toInt(), screen.findViewById<Husen>(R.id.husen).textColor)
        clickMenu(screen, R.id.action_save)
        assertTrue(screen.isFinishing)
        assertEquals(0xFF236BAE.toInt(), pd.defaultTextColor)
    }

    @Test
    fun defaultTextSizeFollowsTheSlider() {
        val screen = openSettingRow<Activity>(openCanvas(), R.string.settingRowDefaultTextSize)
        val slider = screen.findViewById<EditFontSizeMenuView>(R.id.editFontSizeMenuView)
        val track = slider.findViewById<View>(R.id.edit_fontsize_bg)

        // Halfway down the track (10dp..131dp): half way between MIN_FONT_SIZE and MAX_FONT_SIZE.
        TestSupport.tap(slider, track.x + track.width / 2f, (CommonUtil.dp2px(context, 10) + CommonUtil.dp2px(context, 131)) / 2f)
        val min = context.resources.getDimensionPixelSize(R.dimen.MIN_FONT_SIZE)
        val max = context.resources.getDimensionPixelSize(R.dimen.MAX_FONT_SIZE)
        // The midpoint is taken in pixels, then converted; for example, a min of 20 px and a max
        // of 60 px give 40 px before px2dp.
        val expected = CommonUtil.px2dp(context, (min + max) / 2)
        assertEquals(expected, screen.findViewById<Husen>(R.id.husen).textSizeDp)
        clickMenu(screen, R.id.action_save)
        assertTrue(screen.isFinishing)
        assertEquals(expected, pd.defaultTextSize)
    }

    @Test
    fun defaultHusenWidthDraggedOnThePreviewWidensTheStrip() {
        val main = openCanvas()
        val screen = openSettingRow<Activity>(main, R.string.settingRowDefaultHusenWidth)
        val before = pd.initHusenWidth

        // The handle is dragged 40 px to the left, and initHusenWidth is already lower by exactly
        // 40 before saving, so the width follows the finger one to one.
        ScreenSupport.dragWithin(screen.findViewById(R.id.bgLayout), screen.findViewById(R.id.husen_width_change_button), -40f, 0f)
        assertEquals(before - 40, pd.initHusenWidth)
        assertEquals(before - 40, screen.findViewById<Husen>(R.id.husen).width)
        clickMenu(screen, R.id.action_save)
        assertTrue(screen.isFinishing)
        val strip = main.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        val stock = ScreenSupport.findAll(strip, Husen::class.java)
        assertTrue(stock.isNotEmpty())
        // Comparing whole lists reports every strip husen's width when one differs.
        assertEquals(stock.map { before - 40 }, stock.map { it.width })
    }

    @Test
    fun maximumHusenHeightFromTheSliderLimitsCanvasHusens() {
        // Sixty lines make the husen tall, so the height limit below has something to cut.
        val serial = addHusen(1, (1..60).joinToString("\n") { "line $it" }, 0)
        val main = openCanvas()
        val tall = canvasHusen(main, serial)
        val screen = openSettingRow<Activity>(main, R.string.settingRowMaxHusenHeight)
        val slider = screen.findViewById<EditFontSizeMenuView>(R.id.editFontSizeMenuView)
        val track = slider.findViewById<View>(R.id.edit_fontsize_bg)

        // A quarter down the track.
        TestSupport.tap(slider, track.x + track.width / 2f, CommonUtil.dp2px(context, 10) + CommonUtil.dp2px(context, 121) / 4f)
        // A quarter of the way from MIN to MAX; for example, MIN 100 and MAX 500 give 200.
        val expected = ((slider.MAX - slider.MIN) * 0.25f + slider.MIN).toInt()
        assertEquals(expected, screen.findViewById<Husen>(R.id.husen).height)
        clickMenu(screen, R.id.action_save)
        assertTrue(screen.isFinishing)
        // Compared in dp, so rounding while the value is saved does not fail the test.
        assertEquals(CommonUtil.px2dp(context, expected), CommonUtil.px2dp(context, pd.maxHusenHeight))
        ScreenSupport.settle()
        // A canvas husen may exceed the limit by HUSEN_BOTTOM_MARGIN.
        assertTrue("${tall.height} within ${pd.maxHusenHeight}", tall.height <= pd.maxHusenHeight +
            context.resources.getDimensionPixelSize(R.dimen.HUSEN_BOTTOM_MARGIN))
    }

    @Test
    fun passcodeIsSetChangedAndDeletedWithTheSecretNotes() {
        // A husen on note 2, which the passcode deletion below must remove.
        val secret = addHusen(2, "hidden", 0)
        val setting = openSettingRow<Activity>(openCanvas(), R.string.settingRowPassword)
        val setButton = setting.findViewById<Button>(R.id.setPasscodeBtn)
        val deleteButton = setting.findViewById<Button>(R.id.deletePasscodeBtn)
        // With no passcode set, there is nothing to delete.
        assertFalse(deleteButton.isEnabled)

        TestSupport.tap(setButton)
        val create = follow<PasscodeActivity>(setting)
        // Typed twice: entry, then confirmation.
        typePasscode(create, "1234")
        typePasscode(create, "1234")
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(create.isFinishing)
        assertEquals("1234", db().getPasscode())
        ScreenSupport.returnTo(setting)
        assertEquals(text(R.string.settingRowChangePassword), setButton.text.toString())

        TestSupport.tap(setButton)
        val change = follow<PasscodeActivity>(setting)
        // Change takes the old code, then the new code twice.
        typePasscode(change, "1234")
        typePasscode(change, "5678")
        typePasscode(change, "5678")
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(change.isFinishing)
        assertEquals("5678", db().getPasscode())
        ScreenSupport.returnTo(setting)

        TestSupport.tap(deleteButton)
        // Deletion asks for two confirmations.
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("", db().getPasscode())
        // Deleting the passcode also removes the secret note's husens and leaves the secret note
        // named secret note.
        assertTrue(query("SELECT serial FROM USER_HUSEN WHERE serial = ?", secret).isEmpty())
        assertEquals(listOf("secret note"), query("SELECT name FROM USER_NOTE WHERE secret = 1").map { it["name"] })
        assertFalse(deleteButton.isEnabled)
    }

    @Test
    fun exportMailsANoteWithCheckMarksAndPageBreaks() {
        val work = db().addNote(1, "Work", false)
        // milk has the lower y on page 0, so it comes before bread, and only milk is checked.
        addHusen(work, "milk", 0, y = 10, checked = 1)
        addHusen(work, "bread", 0, y = 50)
        addHusen(work, "bank", 2)
        val picker = openSettingRow<Activity>(openCanvas(), R.string.settingRowSendFileWithMail)

        tapRow(picker.findViewById(R.id.noteList), "Work")
        val confirm = follow<Activity>(picker)
        // Checked and unchecked husens get different marks and each is followed by a blank line;
        // the jump from page 0 to page 2 adds four more newlines after bread.
        val body = "◉ milk\n\n○ bread\n\n\n\n\n\n○ bank\n\n"
        assertEquals(body, confirm.findViewById<TextView>(R.id.mailBody).text.toString())
        TestSupport.tap(confirm.findViewById(R.id.sendMailBtn))
        val chooser = shadowOf(confirm).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // No recipient in the mailto Uri; the subject is the note's name.
        assertEquals("mailto:", mail.dataString)
        assertEquals("Work", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun inquirySendsTheTopicAndTextByMail() {
        val inquiry = openSettingRow<Activity>(openCanvas(), R.string.settingRowContact)

        TestSupport.tap(inquiry.findViewById(R.id.topicBtn))
        // The topic comes from the popup menu that topicBtn opens.
        ScreenSupport.tapMenuEntry(text(R.string.supportTopicDetail2))
        assertEquals(text(R.string.supportTopicDetail2), inquiry.findViewById<TextView>(R.id.suportTopicText).text.toString())
        inquiry.findViewById<EditText>(R.id.supportDetailEditText).setText("The list does not scroll.")
        TestSupport.tap(inquiry.findViewById(R.id.sendBtn))

        val chooser = shadowOf(inquiry).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("inquiry@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // Only the subject's ending, the chosen topic in brackets, is checked, and only the start
        // of the text, the typed detail followed by a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(":[${text(R.string.supportTopicDetail2)}]"))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("The list does not scroll.\n"))
        // The inquiry screen finishes once the mail is handed to the chooser.
        assertTrue(inquiry.isFinishing)
    }
}
