/*
 * Robolectric tests of the image-share screens and of the JSON-RPC rules of the share server they
 * call. The app screens reach the server started in setUp, while ShareServer calls the same server
 * over HTTPS as another device would, to seed users, images and votes and to read state back. An
 * activity started for a result is built by hand from the shadow's next started intent, and its
 * result is handed back with receiveResult, so each test walks from screen to screen in the order
 * a user would. A lost connection is made by withProxy around a port that was bound and then
 * released. Dialogs are read and confirmed through the latest AlertDialog shadow.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListAdapter
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListViewHolder
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.CreatedHusenViewHolder
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageCategoryFragment
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageShareActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageShareListAdapter
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenUserImageListAdapter
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.ImageShareNicknameActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.ImageSharePhotoEditActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.ImageShareUploadActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.ImageShareUserImageActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.SharedHusenViewHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection

/**
 * I1-I6 and the shared segment of S3: the image-share screens against the replacement server, then
 * the server rules they rest on and the app's handling of a refusal and of a lost connection.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class ImageShareTest {
    @Before
    fun setUp() {
        // Singletons are reset before the server starts, so every test gets fresh app state and a
        // server to reach.
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    @Test
    fun browseNewPageByPageByCategoryAndRanking() { // I1
        // 31 uploads, one more than a page of 30, so the second page holds exactly one of them.
        val creator = ShareServer.register(uniqueNickname())
        // An odd it gives ANIMAL and an even one FOOD, so seeded[0] is an animal image and
        // seeded[1] the first food image.
        val seeded = (1..31).map { ShareServer.upload(creator, if (it % 2 == 0) FOOD else ANIMAL) }
        // Five votes from five different devices put seeded[1] at the head of the ranking.
        repeat(5) { ShareServer.vote(UUID.randomUUID().toString(), seeded[1].getInt("id")) }
        val share = openShareScreen()

        share.findViewById<Button>(R.id.segmentShare).performClick()
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { listView.adapter!!.itemCount == 30 }
        // Newest first: the first page is the last 30 uploads in reverse order.
        assertEquals(seeded.reversed().take(30).map { it.getString("path") }, paths(listView))
        // Reaching the end asks for page 2; its first item, at index 30, is the oldest upload,
        // seeded[0].
        scrollToEnd(listView)
        TestSupport.idleUntil { listView.adapter!!.itemCount > 30 }
        assertEquals(seeded[0].getString("path"), paths(listView)[30])

        share.findViewById<Button>(R.id.categoryBtn).performClick()
        TestSupport.idle()
        // The category chooser is a fragment on the share screen; single fails if none or several
        // are attached.
        val dialog = share.supportFragmentManager.fragments.filterIsInstance<HusenImageCategoryFragment>().single()
        TestSupport.idleUntil { dialog.categoryListView.adapter != null }
        TestSupport.idle()
        val food = share.getString(R.string.imageshareCategoryFood)
        // The row text starts with the name and ends with the count, so the row is found by
        // prefix.
        val foodRow = visibleRows(dialog.categoryListView).single { it.findViewById<TextView>(R.id.categoryText).text.startsWith(food) }
        // The count may include food images from earlier tests, so it is read from the server
        // instead of taken as 15.
        val foodCount = ShareServer.result("getCategoriesCount", null).getInt("$FOOD")
        assertEquals("$food ($foodCount)", foodRow.findViewById<TextView>(R.id.categoryText).text.toString())
        foodRow.performClick()
        // One page holds at most 30, so a count of 40 still fills only 30 rows.
        TestSupport.idleUntil { listView.adapter!!.itemCount == minOf(foodCount, 30) }
        // The seeded food images sit at odd indexes 1 to 29, 15 in all; newest first, they lead
        // the filtered list.
        assertEquals(seeded.filterIndexed { index, _ -> index % 2 == 1 }.map { it.getString("path") }.reversed(), paths(listView).take(15))
        // Every laid-out row carries the chosen category as a hash tag.
        assertEquals(listOf("#$food"), visibleRows(listView).map { it.findViewById<TextView>(R.id.categoryText).text.toString() }.distinct())

        share.findViewById<Button>(R.id.segmentRanking).performClick()
        TestSupport.idleUntil { listView.adapter!!.itemCount > 0 }
        assertEquals(seeded[1].getString("path"), paths(listView)[0])
        // The row's DL text shows the image's vote count, here the five votes cast above.
        assertEquals("DL: 5", visibleRows(listView)[0].findViewById<TextView>(R.id.downloadText).text.toString())
    }

    @Test
    fun pagingWithoutConnectionTellsAndTheNextScrollLoadsThatPage() { // I1, a lost connection
        val creator = ShareServer.register(uniqueNickname())
        // 31 uploads again, so exactly one image waits on page 2.
        val seeded = (1..31).map { ShareServer.upload(creator, ANIMAL) }
        val share = openShareScreen()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { listView.adapter!!.itemCount == 30 }

        // Only the page-2 request runs without a connection; the first page has already loaded.
        withProxy(ServerSocket(0).use { it.localPort }) {
            scrollToEnd(listView)
            TestSupport.idleUntil { latestDialog()?.isShowing == true }
        }
        assertEquals(share.getString(R.string.networkerrormsg), latestDialogMessage())
        clickDialogOk()
        // After the error, loading has stopped and the spinner is hidden, so a later scroll may
        // ask for the page again.
        assertEquals(listOf(false, View.INVISIBLE), listOf(share.nowLoading, share.findViewById<View>(R.id.progressBar).visibility))
        // Back up a little and down again: page 2 is asked for again.
        TestSupport.drag(listView, listView.width / 2f, listView.height * 0.3f, listView.width / 2f, listView.height * 0.6f)
        scrollToEnd(listView)
        TestSupport.idleUntil { listView.adapter!!.itemCount > 30 }
        // The retried page brings the oldest image in at index 30.
        assertEquals(seeded[0].getString("path"), paths(listView)[30])
    }

    @Test
    fun aSegmentsLateReplyStaysOutOfTheNextSegment() { // I1, switching while a list loads
        val creator = ShareServer.register(uniqueNickname())
        // older gets one vote, so the ranking and the newest-first lists differ in order.
        val older = ShareServer.upload(creator, FOOD)
        ShareServer.upload(creator, FOOD)
        ShareServer.vote(UUID.randomUUID().toString(), older.getInt("id"))
        val share = openShareScreen()
        share.findViewById<Button>(R.id.segmentRanking).performClick()
        Thread.sleep(1000) // the ranking reply now waits on the main looper
        share.findViewById<Button>(R.id.segmentShare).performClick()
        TestSupport.idleUntil { !share.nowLoading }
        // The list equals the server's newest-first page, so the ranking reply that arrived in
        // between was not shown.
        assertEquals(ShareServer.paths(ShareServer.lastImages()), paths(share.findViewById(R.id.husenListView)))
    }

    @Test
    fun categoryCountsWithoutConnectionOrAfterTheDialogClosed() { // I1, category counts
        val share = openShareScreen()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        TestSupport.idleUntil { !share.nowLoading }
        // Clicks the category button and runs the pending fragment transaction at once, so the
        // dialog fragment is attached before it is looked up.
        fun openCategories(): HusenImageCategoryFragment {
            share.findViewById<Button>(R.id.categoryBtn).performClick()
            share.supportFragmentManager.executePendingTransactions()
            return share.supportFragmentManager.fragments.filterIsInstance<HusenImageCategoryFragment>().single()
        }
        lateinit var failed: HusenImageCategoryFragment
        // The count request fails inside this block and raises the network error dialog.
        withProxy(ServerSocket(0).use { it.localPort }) {
            failed = openCategories()
            TestSupport.idleUntil { latestDialog()?.isShowing == true }
        }
        assertEquals(share.getString(R.string.networkerrormsg), latestDialogMessage())
        // The failed dialog's own spinner is hidden after the error.
        assertEquals(View.INVISIBLE, failed.progressBar.visibility)
        clickDialogOk()
        // Dismissed and the transaction run, so the second open below finds a single fragment.
        failed.dismiss()
        share.supportFragmentManager.executePendingTransactions()

        // Closed before the counts arrive: the reply finds no dialog to fill.
        openCategories().dismiss()
        share.supportFragmentManager.executePendingTransactions()
        // Gives the counts reply time to arrive; idle then delivers it to a dialog that is gone.
        Thread.sleep(1000)
        TestSupport.idle()
        // No category fragment comes back from the late reply.
        assertEquals(emptyList<HusenImageCategoryFragment>(), share.supportFragmentManager.fragments.filterIsInstance<HusenImageCategoryFragment>())
    }

    @Test
    fun makeOwnImageFromPhoto() { // I2
        val share = openShareScreen()
        createOwnImage(share)
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        // The first own image is listed as user/1.jpg.
        assertEquals(listOf("user/1.jpg"), paths(listView))
        // On disk the file name carries @2x before the extension, and its pixels must still show
        // both halves of the photo.
        assertPhotoColours(File(share.filesDir, "image/canvas/husen/img/user/1@2x.jpg").readBytes())
        assertEquals(1, SQLiteManager(share).getUserImageList().size)
    }

    @Test
    fun registerNicknameRefusingATakenOne() { // I3
        val taken = uniqueNickname()
        ShareServer.register(taken)
        val share = openShareScreen()
        val nicknameButton = share.findViewById<Button>(R.id.nicknameButton)
        assertEquals(share.getString(R.string.yournickname_placeholder), nicknameButton.text.toString())

        nicknameButton.performClick()
        // The nickname screen is started for a result; Robolectric does not run it, so it is built
        // from the started intent.
        val started = shadowOf(share).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ImageShareNicknameActivity::class.java, started.intent).setup().get()
        enterNickname(screen, taken)
        // The server's refusal of a taken nickname shows as this message.
        assertEquals(share.getString(R.string.imageshareRegisterNicknameError2), latestDialogMessage())
        clickDialogOk()
        // The screen stays open with register enabled again, so another nickname can be tried.
        assertTrue(screen.findViewById<Button>(R.id.registerBtn).isEnabled)
        val mine = uniqueNickname()
        enterNickname(screen, mine)
        assertTrue(screen.isFinishing)
        // Hands the nickname screen's result back as the system would.
        shadowOf(share).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        // After registration the button shows the nickname after a leading space.
        assertEquals(" $mine", nicknameButton.text.toString())
        assertEquals(mine, SQLiteManager(share).select("SELECT nickname FROM MST_DB_STATUS;")[0]["nickname"])
    }

    @Test
    fun uploadStopSharingAndDeleteOwnImage() { // I4
        val share = openShareScreen()
        createOwnImage(share)
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        // Looks row 0 up again on each call, so each check sees the holder bound at that moment.
        fun row() = listView.findViewHolderForAdapterPosition(0) as CreatedHusenViewHolder

        // No nickname yet: the upload button asks for one first.
        row().uploadBtn.performClick()
        // Without a nickname, the upload button only asks to register one.
        assertEquals(share.getString(R.string.imageShareRegisterNickname), latestDialogMessage())
        clickDialogOk()
        // Confirming the prompt started the nickname screen, which registerNicknameOn completes.
        val nickname = registerNicknameOn(share)

        row().uploadBtn.performClick()
        val started = shadowOf(share).nextStartedActivityForResult
        val upload = Robolectric.buildActivity(ImageShareUploadActivity::class.java, started.intent).setup().get()
        upload.findViewById<Button>(R.id.selectCategoryBtn).performClick()
        TestSupport.idle()
        val dialog = upload.supportFragmentManager.fragments.filterIsInstance<HusenImageCategoryFragment>().single()
        val animal = upload.getString(R.string.imageshareCategoryAnimal)
        // The animal row is the one whose text equals the name exactly, with no count.
        visibleRows(dialog.categoryListView).single { it.findViewById<TextView>(R.id.categoryText).text == animal }.performClick()
        assertEquals(animal, upload.findViewById<Button>(R.id.selectCategoryBtn).text.toString())
        upload.findViewById<Button>(R.id.uploadBtn).performClick()
        // The upload screen finishes once the server has replied.
        TestSupport.idleUntil { upload.isFinishing }
        shadowOf(share).receiveResult(started.intent, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        TestSupport.idle()

        // A selected upload button marks the row as shared.
        assertTrue(row().uploadBtn.isSelected)
        val serverPath = SQLiteManager(share).getUserImageList()[0].server_path
        val newest = ShareServer.lastImages().getJSONArray("items").getJSONObject(0)
        // The server's newest item is this upload: the same path as the device saved, the
        // registered nickname as user_pseudo, and the chosen category.
        assertEquals(listOf(serverPath, nickname, ANIMAL), listOf(newest.getString("path"), newest.getString("user_pseudo"), newest.getInt("category")))
        assertPhotoColours(ShareServer.image(serverPath))

        // Stop sharing: the server forgets the image, the row is no longer marked uploaded.
        row().uploadBtn.performClick()
        // Tapping a shared row's button asks whether to stop sharing.
        assertEquals(share.getString(R.string.imageshareUnloadAlertMsg), latestDialogMessage())
        clickDialogOk()
        TestSupport.idleUntil { !row().uploadBtn.isSelected }
        // The server no longer serves the image.
        assertEquals(404, ShareServer.imageStatus(serverPath))

        // Delete: swipe the row to the left and confirm.
        TestSupport.drag(listView, listView.width * 0.9f, 40f, listView.width * 0.05f, 40f, steps = 8)
        // Runs the looper for two seconds of clock time, so the swipe settles and the delete alert
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(share.getString(R.string.deleteHusenAlertMsg), latestDialogMessage())
        clickDialogOk()
        TestSupport.idle()
        // After the delete, both the list and the database are empty.
        assertEquals(0, listView.adapter!!.itemCount)
        assertEquals(0, SQLiteManager(share).getUserImageList().size)
    }

    @Test
    fun creatorPageFollowAndUnfollow() { // I5
        val creatorName = uniqueNickname()
        val creator = ShareServer.register(creatorName)
        // Two uploads, so the page lists two paths, newest first.
        val images = (1..2).map { ShareServer.upload(creator, ANIMAL).getString("path") }
        val share = openShareScreen()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { listView.adapter!!.itemCount > 0 }

        val page = openCreatorPage(share, creatorName)
        assertEquals(creatorName, page.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(images.reversed(), userImagePaths(page))
        // The follower text is the label, a colon and a space, then the number.
        val followers = page.getString(R.string.imageSharefollower) + ": "
        assertEquals(followers + "0", page.findViewById<TextView>(R.id.followerNum).text.toString())

        // Following needs a nickname: the page asks for one, then follows.
        val followBtn = page.findViewById<Button>(R.id.followBtn)
        followBtn.performClick()
        assertEquals(page.getString(R.string.imageShareRegisterNickname), latestDialogMessage())
        clickDialogOk()
        // The prompt's OK started the nickname screen from the creator page.
        registerNicknameOn(page)
        followBtn.performClick()
        // The button is disabled while the request runs; enabled again with the following text
        // means the follow went through.
        TestSupport.idleUntil { followBtn.isEnabled && followBtn.text == page.getString(R.string.imagesharefollowingBtn) }
        // Following: white text on the link colour.
        assertEquals(page.getColor(R.color.linkColor), (followBtn.background.current as GradientDrawable).color!!.defaultColor)
        pressUp(page)
        // openCreatorPage only peeked at the start, so this call still takes that same intent and
        // pairs the page's result with it.
        shadowOf(share).receiveResult(shadowOf(share).nextStartedActivityForResult.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)

        share.findViewById<Button>(R.id.segmentFollow).performClick()
        // The follow segment lists only followed creators' images, here the two uploaded above.
        TestSupport.idleUntil { listView.adapter!!.itemCount == 2 }
        assertEquals(images.reversed(), paths(listView))
        val again = openCreatorPage(share, creatorName)
        // The reopened page counts the one follower.
        assertEquals(followers + "1", again.findViewById<TextView>(R.id.followerNum).text.toString())

        // Unfollow: back on the Follow list it is empty.
        val followAgainBtn = again.findViewById<Button>(R.id.followBtn)
        followAgainBtn.performClick()
        TestSupport.idleUntil { followAgainBtn.isEnabled && followAgainBtn.text == again.getString(R.string.imagesharefollowBtn) }
        pressUp(again)
        shadowOf(share).receiveResult(shadowOf(share).nextStartedActivityForResult.intent, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        // The handed-back result makes the share screen reload the follow list.
        TestSupport.idleUntil { !share.nowLoading }
        assertEquals(0, listView.adapter!!.itemCount)
        // The device's own record of the follow is cleared too.
        assertEquals(false, SQLiteManager(share).isFollowed(ShareServer.userId(creator)))
    }

    @Test
    fun creatorPageWithoutConnectionTells() { // I5, a lost connection
        val creatorName = uniqueNickname()
        ShareServer.upload(ShareServer.register(creatorName), ANIMAL)
        val share = openShareScreen()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        TestSupport.idleUntil { share.findViewById<RecyclerView>(R.id.husenListView).adapter!!.itemCount > 0 }
        lateinit var page: ImageShareUserImageActivity
        // The page opens without a connection; its load fails with the network message and leaves
        // the list empty.
        withProxy(ServerSocket(0).use { it.localPort }) { page = openCreatorPage(share, creatorName) }
        assertEquals(page.getString(R.string.networkerrormsg), latestDialogMessage())
        assertEquals(emptyList<String>(), userImagePaths(page))
    }

    @Test
    fun favouriteSharedImageWithItsVoteAndReportOne() { // I6
        val creator = ShareServer.register(uniqueNickname())
        val older = ShareServer.upload(creator, FOOD)
        val newer = ShareServer.upload(creator, FOOD)
        val list = TestSupport.launch(HusenListActivity::class.java).get()
        // The share screen is started for a result from the kinds list, so its result can be
        // handed back later.
        list.findViewById<Button>(R.id.createBtn).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val share = Robolectric.buildActivity(HusenImageShareActivity::class.java, started.intent).setup().get()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { listView.adapter!!.itemCount > 0 }
        val row = listView.findViewHolderForAdapterPosition(0) as SharedHusenViewHolder
        assertEquals(newer.getString("path"), paths(listView)[0])

        row.favoriteBtn.performClick()
        // Starring shows a confirmation toast and selects the button at once.
        assertEquals(share.getString(R.string.imageshareAddedMsg), ShadowToast.getTextOfLatestToast())
        assertTrue(row.favoriteBtn.isSelected)
        // Starring also votes: the newer image counts one vote, the older none.
        TestSupport.idleUntil { ShareServer.votes(creator) == mapOf(newer.getString("path") to 1, older.getString("path") to 0) }
        // The image itself is kept on the device, under the name it is looked up by.
        TestSupport.idleUntil { File(share.filesDir, "image/canvas/husen/img/" + newer.getString("path").replace(".jpg", "@2x.jpg")).exists() }

        pressUp(share)
        // Handing the share screen's result back lets the kinds list show the new favourite.
        shadowOf(list).receiveResult(started.intent, shadowOf(share).resultCode, shadowOf(share).resultIntent)
        list.findViewById<Button>(R.id.segmentFavorite).performClick()
        TestSupport.idle()
        assertEquals(newer.getString("path"), (list.findViewById<RecyclerView>(R.id.husenListView).adapter as HusenListAdapter).getItem(0).husenBgData.bgName)

        // Report the older image from the kinds screen's shared list; it stays reported.
        list.findViewById<Button>(R.id.segmentShare).performClick()
        val kinds = list.findViewById<RecyclerView>(R.id.husenListView)
        // Waits for both shared images; newest first puts older at position 1.
        TestSupport.idleUntil { kinds.adapter!!.itemCount > 1 }
        val reportBtn = (kinds.findViewHolderForAdapterPosition(1) as HusenListViewHolder).reportBtn
        assertEquals(older.getString("path"), (kinds.adapter as HusenListAdapter).getItem(1).husenBgData.bgName)
        reportBtn.performClick()
        assertEquals(list.getString(R.string.report_image), latestDialogMessage())
        clickDialogOk()
        // After the confirmation, a second dialog reports that the image was reported.
        assertEquals(list.getString(R.string.reported), latestDialogMessage())
        assertTrue(!reportBtn.isEnabled)
        val reopened = TestSupport.launch(HusenListActivity::class.java).get().findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { reopened.adapter!!.itemCount > 1 }
        // On a newly opened list the report stays: row 1, older, is disabled, while row 0 is still
        // enabled.
        assertEquals(listOf(true, false), (0..1).map { (reopened.findViewHolderForAdapterPosition(it) as HusenListViewHolder).reportBtn.isEnabled })
    }

    @Test
    fun pickSharedImageIntoTheBottomStrip() { // S3, shared segment
        val creator = ShareServer.register(uniqueNickname())
        val path = ShareServer.upload(creator, ANIMAL).getString("path")
        val list = TestSupport.launch(HusenListActivity::class.java).get()
        val kinds = list.findViewById<RecyclerView>(R.id.husenListView)
        // The kinds screen here opens on the shared list, with the new upload first.
        TestSupport.idleUntil { kinds.adapter!!.itemCount > 0 }
        assertEquals(path, (kinds.adapter as HusenListAdapter).getItem(0).husenBgData.bgName)

        // Tapping a shared row puts its image into the strip's selected slot.
        TestSupport.tap(kinds.findViewHolderForAdapterPosition(0)!!.itemView)
        val strip = list.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        assertEquals(path, strip.getHusenBgData(strip.getSelectedHusenIndex())!!.bgName)
        list.findViewById<Button>(R.id.completeBtn).performClick()
        assertTrue(list.isFinishing)
        val saved = SQLiteManager(list).getHusenListBg(PropertyDirector.getInstance(list).noteId)
        // Complete saves that slot's background name for the current note.
        assertEquals(path, saved[strip.getSelectedHusenIndex()].bg_name)
    }

    @Test
    fun changingTheNicknameIsRefusedAndTheOldOneKept() { // I3, an error reply
        val share = openShareScreen()
        val nicknameButton = share.findViewById<Button>(R.id.nicknameButton)
        nicknameButton.performClick()
        val first = registerNicknameOn(share)

        nicknameButton.performClick()
        val screen = Robolectric.buildActivity(ImageShareNicknameActivity::class.java, shadowOf(share).nextStartedActivityForResult.intent).setup().get()
        enterNickname(screen, uniqueNickname())
        // Changing a registered nickname is refused with this message.
        assertEquals(share.getString(R.string.imageshareRegisterNicknameError), latestDialogMessage())
        clickDialogOk()
        assertTrue(!screen.isFinishing && screen.findViewById<Button>(R.id.registerBtn).isEnabled)
        // Both the stored nickname and the button keep the first one.
        assertEquals(first, PropertyDirector.getInstance(share).nickname)
        assertEquals(" $first", nicknameButton.text.toString())
    }

    @Test
    fun uploadWithoutConnectionTellsAndKeepsTheImageUnshared() { // I4, a failed connection
        val share = openShareScreen()
        createOwnImage(share)
        share.findViewById<Button>(R.id.nicknameButton).performClick()
        registerNicknameOn(share)
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        (listView.findViewHolderForAdapterPosition(0) as CreatedHusenViewHolder).uploadBtn.performClick()
        val upload = Robolectric.buildActivity(ImageShareUploadActivity::class.java, shadowOf(share).nextStartedActivityForResult.intent).setup().get()
        upload.findViewById<Button>(R.id.selectCategoryBtn).performClick()
        TestSupport.idle()
        val dialog = upload.supportFragmentManager.fragments.filterIsInstance<HusenImageCategoryFragment>().single()
        // Any category will do, so the first laid-out row is taken.
        visibleRows(dialog.categoryListView).first().performClick()

        withProxy(ServerSocket(0).use { it.localPort }) {
            upload.findViewById<Button>(R.id.uploadBtn).performClick()
            TestSupport.idleUntil { latestDialog()?.isShowing == true }
        }
        assertEquals(upload.getString(R.string.imageshareUplaodError), latestDialogMessage())
        clickDialogOk()
        // The upload screen stays open with its button enabled, ready to retry.
        assertTrue(!upload.isFinishing && upload.findViewById<Button>(R.id.uploadBtn).isEnabled)
        // The local row is still not marked uploaded.
        assertEquals(false, SQLiteManager(share).getUserImageList()[0].uploaded)
    }

    @Test
    fun serverPagesNewestFirstRanksByVotesAndCountsCategories() {
        val owner = ShareServer.register(uniqueNickname())
        // Counts are read before the uploads, since other tests add images too.
        val countsBefore = ShareServer.result("getCategoriesCount", null)
        val (a, b, c) = (1..3).map { ShareServer.upload(owner, OTHERS).getString("path") }
        val ownerId = ShareServer.userId(owner)
        // A page of the owner's images at two per page.
        fun userPage(page: Int) = ShareServer.result("getUserImages", JSONObject().put("uuid", owner).put("userId", ownerId).put("nbImages", 2).put("page", page))
        // The reply's page field reads 2 for three images at two per page.
        assertEquals(2, userPage(1).getInt("page"))
        // Newest first: c and b on page 1, a alone on page 2.
        assertEquals(listOf(c, b), ShareServer.paths(userPage(1)))
        assertEquals(listOf(a), ShareServer.paths(userPage(2)))

        // b: two devices vote (one of them twice, which counts once); c: one device.
        val (first, second) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        // Maps each path to its server id, taken from both pages.
        val ids = ShareServer.ids(userPage(1)) + ShareServer.ids(userPage(2))
        ShareServer.vote(first, ids.getValue(b)); ShareServer.vote(second, ids.getValue(b)); ShareServer.vote(second, ids.getValue(b))
        ShareServer.vote(first, ids.getValue(c))
        // A ranking over all categories with 1000 per page, then filtered below to these three
        // images.
        val ranked = ShareServer.paths(ShareServer.result("getRankedImages", JSONObject().put("uuid", first).put("categoryId", -1).put("nbImages", 1000).put("page", 1)))
        // Vote order: b with 2, c with 1, a with 0.
        assertEquals(listOf(b, c, a), ranked.filter { it in listOf(a, b, c) })
        assertEquals(mapOf(a to 0, b to 2, c to 1), ShareServer.votes(owner))
        val newest = ShareServer.paths(ShareServer.lastImages())
        assertEquals(listOf(c, b, a), newest.take(3))

        val countsAfter = ShareServer.result("getCategoriesCount", null)
        // Only the OTHERS count grows, by the three uploads.
        assertEquals(countsBefore.getInt("$OTHERS") + 3, countsAfter.getInt("$OTHERS"))
        // The counts object has each category id as a key, in this order.
        assertEquals(listOf("0", "1", "3", "4", "5", "6", "7", "8", "9", "10", "99999"), countsAfter.keys().asSequence().toList())
    }

    @Test
    fun serverKeepsFollowStateAndTheFollowedList() {
        val creator = ShareServer.register(uniqueNickname())
        val fan = ShareServer.register(uniqueNickname())
        val image = ShareServer.upload(creator, ANIMAL).getString("path")
        val creatorId = ShareServer.userId(creator)
        // Calls follow or unfollow for the creator on behalf of uuid, the fan by default.
        fun follow(method: String, uuid: String = fan) = ShareServer.rpc(method, JSONObject().put("uuid", uuid).put("followedUserId", creatorId))
        fun followed() = ShareServer.paths(ShareServer.result("getFollowsImages", JSONObject().put("uuid", fan).put("categoryId", -1).put("nbImages", 30).put("page", 1)))
        // The follower count the server sends along with the creator's images.
        fun followers() = ShareServer.result("getUserImages", JSONObject().put("uuid", fan).put("userId", creatorId).put("nbImages", 30).put("page", 1))
            .getJSONObject("follow_count").getInt("follower")

        assertEquals(emptyList<String>(), followed())
        // A successful call has a result; the repeat below is refused with an error text.
        assertTrue(follow("follow").has("result"))
        assertEquals("already follow", ShareServer.errorMessage(follow("follow")))
        // Following adds the creator's image to the fan's followed list.
        assertEquals(listOf(image), followed())
        assertEquals(1, followers())
        assertTrue(follow("unfollow").has("result"))
        assertEquals("already unfollow", ShareServer.errorMessage(follow("unfollow")))
        assertEquals(emptyList<String>(), followed())
        assertEquals(0, followers())
        // A device without a nickname cannot follow.
        assertEquals("User not found", ShareServer.errorMessage(follow("follow", UUID.randomUUID().toString())))
    }

    @Test
    fun serverNicknamesAreUniqueAndADeviceRegistersOnce() {
        val nickname = uniqueNickname()
        val uuid = ShareServer.register(nickname)
        fun register(name: String, device: String) = ShareServer.rpc("registerUser", JSONObject().put("nickname", name).put("uuid", device))
        // A nickname already taken is refused for a different device.
        assertEquals("User already exists", ShareServer.errorMessage(register(nickname, UUID.randomUUID().toString())))
        // A device that has already registered is refused a second nickname.
        assertEquals("uuid already exists", ShareServer.errorMessage(register(uniqueNickname(), uuid)))
    }

    @Test
    fun serverErrorReplies() {
        val owner = ShareServer.register(uniqueNickname())
        val image = ShareServer.upload(owner, NATURE)
        // Without (or with a wrong) Basic authorization: HTTP 401, for calls and images alike.
        assertEquals(401, ShareServer.post("https://memo-share.example/ws/index.php", """{"jsonrpc":"2.0","method":"getCategoriesCount","id":1}""", authorized = false).first)
        val anonymous = URL("https://assets.example/quickmemo/ws/image/canvas/husen/img/" + image.getString("path").replace(".jpg", "@2x.jpg")).openConnection() as HttpsURLConnection
        // A Basic header with other credentials is refused just like no header.
        anonymous.setRequestProperty("Authorization", "Basic d3Jvbmc6d3Jvbmc=")
        assertEquals(401, anonymous.responseCode)
        // Refusals are HTTP 200 with "error" as JSON text {code, message}, and no result.
        val unknown = ShareServer.rpc("noSuchMethod", JSONObject())
        // The error text is parsed as JSON; -32601 is the JSON-RPC code for an unknown method.
        assertEquals(listOf(-32601, "Method not found"), JSONObject(unknown.getString("error")).let { listOf(it.getInt("code"), it.getString("message")) })
        assertTrue(!unknown.has("result"))
        val other = ShareServer.register(uniqueNickname())
        // Another device may not delete the owner's image, which is still served with 200.
        assertEquals("Not the owner of the image", ShareServer.errorMessage(ShareServer.rpc("deleteImage", JSONObject().put("uuid", other).put("imageId", image.getInt("id")))))
        assertEquals(200, ShareServer.imageStatus(image.getString("path")))
        // Bytes that are not a JPEG, base64-encoded as an upload expects.
        val notJpeg = Base64.getEncoder().encodeToString("not an image".toByteArray())
        assertEquals("Invalid image", ShareServer.errorMessage(ShareServer.rpc("uploadImage",
            JSONObject().put("name", "").put("base64Image", notJpeg).put("cateogryId", NATURE).put("uuid", owner))))
        // A path that was never uploaded gives 404.
        assertEquals(404, ShareServer.imageStatus("user/s0xnone.jpg"))
    }

    /**
     * Eight characters of a random UUID keep nicknames apart from the ones already on the server,
     * since a taken one is refused.
     */
    private fun uniqueNickname() = "nick" + UUID.randomUUID().toString().take(8)

    private fun openShareScreen(): HusenImageShareActivity {
        // The kinds list starts the share screen without asking for a result, so
        // nextStartedActivity is read.
        val list = TestSupport.launch(HusenListActivity::class.java).get()
        list.findViewById<Button>(R.id.createBtn).performClick()
        val share = Robolectric.buildActivity(HusenImageShareActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        TestSupport.idle()
        return share
    }

    /** Create -> the gallery answers with a photo -> the edit screen -> done; back on the Created list. */
    private fun createOwnImage(share: HusenImageShareActivity) {
        share.findViewById<Button>(R.id.createBtn).performClick()
        // Create first opens the gallery picker.
        val pick = shadowOf(share).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(share.cacheDir, "photo.png")
        // A 400 by 300 photo: the top half, rows 0 to 150, is PHOTO_TOP and the bottom half is
        // PHOTO_BOTTOM.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(PHOTO_BOTTOM) }
        Canvas(bitmap).drawRect(0f, 0f, 400f, 150f, Paint().apply { color = PHOTO_TOP })
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's answer points at the photo file; the share screen then starts the edit
        // screen.
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val edit = shadowOf(share).nextStartedActivityForResult
        // visible() attaches the editor, so its views are laid out before done is pressed.
        val editor = Robolectric.buildActivity(ImageSharePhotoEditActivity::class.java, edit.intent).setup().visible().get()
        TestSupport.idle()
        editor.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.done, 0)
        assertTrue(editor.isFinishing)
        shadowOf(share).receiveResult(edit.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        TestSupport.idle()
    }

    /** The image made from the two-coloured photo: the frame covers both halves, so each colour fills at least a quarter of its middle column. */
    private fun assertPhotoColours(jpeg: ByteArray) {
        val image = ImageIO.read(jpeg.inputStream())
        // The colours along the vertical line through the middle of the image.
        val column = (0 until image.height).map { image.getRGB(image.width / 2, it) }
        // Counts pixels whose red, green and blue each lie within 40 of the colour's; the shifts
        // 16, 8 and 0 pick the channels, and the margin absorbs JPEG changes.
        fun near(colour: Int) = column.count { pixel -> listOf(16, 8, 0).all { Math.abs((pixel shr it and 255) - (colour shr it and 255)) < 40 } }
        // Each colour must fill at least a quarter of the column: for an image 200 pixels high, 50
        // pixels each. On failure the message reports both counts.
        assertTrue("${near(PHOTO_TOP)} top, ${near(PHOTO_BOTTOM)} bottom of ${image.height}", near(PHOTO_TOP) >= image.height / 4 && near(PHOTO_BOTTOM) >= image.height / 4)
    }

    /** Types [nickname] on the nickname screen, taps register and confirms. */
    private fun enterNickname(screen: ImageShareNicknameActivity, nickname: String) {
        screen.findViewById<EditText>(R.id.nicknameText).setText(nickname)
        screen.findViewById<Button>(R.id.registerBtn).performClick()
        // The register tap shows a confirmation dialog first.
        val confirm = latestDialog()
        clickDialogOk()
        // Waits until the screen finishes on success or a new dialog replaces the confirmation on
        // refusal.
        TestSupport.idleUntil { screen.isFinishing || latestDialog() != confirm }
    }

    /** The nickname screen [from] just started: registers a fresh nickname and hands the result back. */
    private fun registerNicknameOn(from: Activity): String {
        // Takes the screen that from started last, so the caller must have just triggered it.
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ImageShareNicknameActivity::class.java, started.intent).setup().get()
        val nickname = uniqueNickname()
        enterNickname(screen, nickname)
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return nickname
    }

    /** Taps "by <creator>" on the shared list and opens the creator's page. */
    private fun openCreatorPage(share: HusenImageShareActivity, creatorName: String): ImageShareUserImageActivity {
        val listView = share.findViewById<RecyclerView>(R.id.husenListView)
        // Finds the creator button among the laid-out rows by its "by name" text; first fails when
        // none shows.
        visibleRows(listView).map { it.findViewById<Button>(R.id.createrTextBtn) }.first { it.text == "by $creatorName" }.performClick()
        // peek leaves the start in the queue for a later nextStartedActivityForResult.
        val page = Robolectric.buildActivity(ImageShareUserImageActivity::class.java, shadowOf(share).peekNextStartedActivity()).setup().get()
        // Waits until the spinner is no longer visible, whether the load succeeded or failed.
        TestSupport.idleUntil { page.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
        return page
    }

    private fun userImagePaths(page: ImageShareUserImageActivity): List<String> {
        val adapter = page.findViewById<RecyclerView>(R.id.husenListView).adapter as HusenUserImageListAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it).husenBgData.bgName }
    }

    /** The toolbar's up arrow. */
    private fun pressUp(activity: Activity) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        TestSupport.idle()
        assertTrue(activity.isFinishing)
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps the latest dialog's positive button (its handler runs from the looper). */
    private fun clickDialogOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    /**
     * The message as text, for comparing with string resources.
     */
    private fun latestDialogMessage() = shadowOf(latestDialog()).message.toString()

    private fun paths(listView: RecyclerView): List<String> {
        // Every adapter item, including rows that are not laid out.
        val adapter = listView.adapter as HusenImageShareListAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it).husenBgData.bgName }
    }

    /**
     * Only the attached children, that is, the laid-out rows.
     */
    private fun visibleRows(listView: RecyclerView) = (0 until listView.childCount).map { listView.getChildAt(it) }

    /** Swipes the list up until it cannot scroll further. */
    private fun scrollToEnd(listView: RecyclerView) {
        var swipes = 0
        // Stops when the list cannot scroll down any further or after 100 swipes, so a list that
        // keeps growing cannot loop forever.
        while (listView.canScrollVertically(1) && swipes++ < 100) {
            // Moving the finger from 90% to 10% of the height moves the content up.
            TestSupport.drag(listView, listView.width / 2f, listView.height * 0.9f, listView.width / 2f, listView.height * 0.1f)
        }
    }

    companion object {
        /**
         * The two colours differ by at least 80 in every channel, twice the margin used in near.
         */
        val PHOTO_TOP = Color.rgb(200, 40, 40)
        val PHOTO_BOTTOM = Color.rgb(40, 120, 200)
        /**
         * Category ids sent with uploads and used as keys of the category counts.
         */
        const val ANIMAL = 4
        const val FOOD = 6
        const val NATURE = 0
        const val OTHERS = 99999
    }
}

/** Calls the replacement server as another device would (seeding shared images, checking rules). */
object ShareServer {
    /**
     * The Basic scheme: the base64 of the user and password pair, sent on every authorized call
     * and image request.
     */
    val authorization = "Basic " + Base64.getEncoder().encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".toByteArray())

    /** POSTs [body] to [url]; returns the status and the body text. */
    fun post(url: String, body: String, authorized: Boolean = true): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        if (authorized) connection.setRequestProperty("Authorization", authorization)
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        // HttpURLConnection throws from inputStream on an error status, so those bodies come from
        // errorStream, which may be null and then gives empty text.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        return status to (stream?.use { String(it.readBytes()) } ?: "")
    }

    /** A JSON-RPC call; the reply as sent (result/error are JSON texts). */
    fun rpc(method: String, params: JSONObject?): JSONObject {
        val request = JSONObject().put("jsonrpc", "2.0").put("method", method).put("id", 1)
        if (params != null) request.put("params", params)
        val (status, body) = post("https://api.example/quickmemo/ws/index.php", request.toString())
        // Refusals also come back as 200, so any other status fails the call here.
        assertEquals(200, status)
        return JSONObject(body)
    }

    /**
     * result holds JSON text, not an object, so it is parsed a second time.
     */
    fun result(method: String, params: JSONObject?): JSONObject = JSONObject(rpc(method, params).getString("result"))

    /**
     * Device uuid to user id, filled by register and kept for the life of the object, across
     * tests.
     */
    private val userIds = HashMap<String, Int>()

    /** Registers [nickname] for a new device; returns the device's uuid. */
    fun register(nickname: String): String {
        val uuid = UUID.randomUUID().toString()
        userIds[uuid] = result("registerUser", JSONObject().put("nickname", nickname).put("uuid", uuid)).getInt("id")
        return uuid
    }

    /** The server's user id of the device [uuid]. */
    fun userId(uuid: String): Int = userIds.getValue(uuid)

    fun jpeg(): String {
        // An 82 by 80 RGB image encoded as a JPEG, then as base64 for the upload call.
        val image = java.awt.image.BufferedImage(82, 80, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * The first page of 30 newest images over all categories.
     */
    fun lastImages(): JSONObject = result("getLastImages", JSONObject().put("uuid", "").put("categoryId", -1).put("nbImages", 30).put("page", 1))

    /** Votes of each of [uuid]'s images, by path. */
    fun votes(uuid: String): Map<String, Int> {
        // Only the first 30 images are read.
        val items = result("getUserImages", JSONObject().put("uuid", uuid).put("userId", userId(uuid)).put("nbImages", 30).put("page", 1)).getJSONArray("items")
        return (0 until items.length()).associate { items.getJSONObject(it).getString("path") to items.getJSONObject(it).getInt("vote") }
    }

    fun paths(page: JSONObject): List<String> {
        val items = page.getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("path") }
    }

    fun ids(page: JSONObject): Map<String, Int> {
        val items = page.getJSONArray("items")
        return (0 until items.length()).associate { items.getJSONObject(it).getString("path") to items.getJSONObject(it).getInt("id") }
    }

    /**
     * error is also JSON text, parsed again for its message.
     */
    fun errorMessage(reply: JSONObject): String = JSONObject(reply.getString("error")).getString("message")

    /**
     * Only the status is read, so 200 or 404 tells whether the server still holds the file.
     */
    fun imageStatus(path: String): Int = imageConnection(path).responseCode

    fun image(path: String): ByteArray = imageConnection(path).inputStream.use { it.readBytes() }

    private fun imageConnection(path: String): HttpsURLConnection {
        val connection = URL("https://assets.example/quickmemo/ws/image/canvas/husen/img/" + path.removeSuffix(".jpg") + "@2x.jpg").openConnection() as HttpsURLConnection
        // Image requests need the Basic authorization too.
        connection.setRequestProperty("Authorization", authorization)
        return connection
    }

    /**
     * Returns the raw reply without checking it for an error.
     */
    fun vote(uuid: String, imageId: Int) = rpc("voteForImage", JSONObject().put("uuid", uuid).put("imageId", imageId))

    /** Uploads one image; returns {id, path}. */
    fun upload(uuid: String, category: Int): JSONObject =
        result("uploadImage", JSONObject().put("name", "").put("base64Image", jpeg()).put("cateogryId", category).put("uuid", uuid))
}
