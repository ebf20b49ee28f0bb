/*
 * Runs the backup features end to end under Robolectric. Each test points a local Drive server at
 * an empty temporary folder, launches the canvas, and walks through either the canvas menu or the
 * backup screen. signIn answers the sign-in request with SignInStandInActivity, awaitAlert idles
 * until a given message shows, and pressOk confirms it. The checks then read what landed on Drive
 * through a Drive client of the same account, or what a restore put back in the database, the
 * files and the canvas. The agent test runs the manifest's backup agent directly, with
 * ShadowFileBackupHelperBase writing the files into the backup data.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.backup.BackupAgent
import android.app.backup.BackupDataOutput
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ProgressBar
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.SignInStandInActivity
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.FFUtil
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.PaintPartsView
import jp.velrilio.quickmemo.view.setting.backup.BackupActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.BackupAgentController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.BackupDataOutputFactory
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBackupDataOutput
import replacementserver.DriveService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor

/** K1, K2, K3: backup to the replacement Drive and restore from it (canvas menu, backup screen); the backup agent. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val driveFolders = TemporaryFolder()

    private val context get() = ScreenSupport.context
    /**
     * Every Drive check expects exactly one file with this name.
     */
    private val backupName = "QuickMemo+_6-6-2.zip"

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // FFUtil's cached instance is cleared through its private _instance field, so no test
        // reuses one made by an earlier test.
        FFUtil::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Canvases of earlier tests would still receive the menu's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        TestSupport.startServer()
        // Each test starts with a Drive of its own, empty.
        DriveService.useFolder(driveFolders.newFolder().toPath())
    }

    @After
    fun tearDown() = DriveService.clearFolder()

    /** Runs the sign-in screen that [from] started and hands its result back, as Android does. */
    private fun signIn(from: Activity) {
        // nextStartedActivityForResult takes the latest request off the queue, so each signIn
        // consumes one started screen.
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(SignInStandInActivity::class.java.name, request.intent.component!!.className)
        // setup() takes the sign-in screen through to resumed, and its shadow then holds the
        // result it set.
        val screen = shadowOf(Robolectric.buildActivity(SignInStandInActivity::class.java, request.intent).setup().get())
        // The result goes back to the waiting screen under the original request code, as
        // onActivityResult would receive it.
        shadowOf(from).callOnActivityResult(request.requestCode, screen.resultCode, screen.resultIntent)
        TestSupport.idle()
    }

    /**
     * Null when no dialog was shown or the latest one is closed, so a dismissed alert never
     * matches a wanted message.
     */
    private fun alertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() }

    private fun awaitAlert(message: Int) {
        // Alerts are told apart by message text, not by dialog instance, because one flow shows
        // several in turn.
        TestSupport.idleUntil { alertMessage() == context.getString(message) }
    }

    private fun pressOk() {
        // Always the latest dialog, so it must follow awaitAlert for the alert meant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    /** The canvas menu's backup slot (the default fifth one) through to the completion alert. */
    private fun backUpFromCanvas(main: MainActivity) {
        ScreenSupport.canvasMenu(main, R.id.menuButton5)
        signIn(main)
        // The confirmation alert comes first and the completion alert follows after the upload;
        // both need OK.
        awaitAlert(R.string.backupBackupGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.backupComplete)
        pressOk()
    }

    /** Settings -> Backup, which signs the remembered account in again on start. */
    private fun openBackupScreen(main: MainActivity): BackupActivity {
        val settings = ScreenSupport.openSettings(main)
        // Tapping the backup row starts BackupActivity from the settings screen, and follow gives
        // back that screen.
        ScreenSupport.tapRow(settings.findViewById<ExpandableListView>(R.id.expandableList), context.getString(R.string.settingRowBackup))
        return ScreenSupport.follow(settings)
    }

    private fun loginButton(screen: BackupActivity) = screen.findViewById<Button>(R.id.loginBtn)

    /** The Drive as the same account sees it from elsewhere (another device, the web). */
    private fun drive() = Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(),
        GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE))).setApplicationName("test").build()

    /**
     * Only id, name and size are requested; size arrives as a Long, hence getSize() in the checks.
     */
    private fun driveFiles() = drive().files().list().setFields("files(id, name, size)").execute().files

    private fun png(color: Int): ByteArray {
        // An 8 by 8 bitmap of one colour; the restore checks compare files with a fresh encoding
        // of the same colour, so they rely on the encoding giving the same bytes each time.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Paths are relative to filesDir, missing folders are made, and the File is returned so a test
     * can read it back after the restore.
     */
    private fun writeFile(path: String, bytes: ByteArray) =
        File(context.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * single fails if the first page shows no husen with that text, or more than one.
     */
    private fun husenOnFirstPage(main: MainActivity, text: String) =
        main.canvasViews[0].children.filterIsInstance<Husen>().single { it.text == text }

    private fun husenText(serial: Int) = CanvasJobSupport.husenRow(serial)["text"]

    private fun photoRows(photoId: Int) = SQLiteManager(context).select("SELECT photo_id FROM USER_PHOTO WHERE photo_id = ?", arrayOf(photoId)).size

    @Test
    fun backUpFromCanvasMenuThenRestoreBringsNotesImagesAndPhotosBack() {
        // What an earlier session left: a husen, an own husen image and a photo on the canvas.
        val serial = CanvasJobSupport.storeHusen("shopping list", 20, 60)
        // The file name has @2x before the extension, while the row added below names the image
        // user/own1.jpg.
        val image = writeFile("image/canvas/husen/img/user/own1@2x.jpg", png(Color.RED))
        // The returned id ties the USER_IMG_HUSEN row below to this image.
        val imageId = SQLiteManager(context).insertPreUserImage()
        SQLiteManager(context).addUserImageHusen("user/own1.jpg", imageId)
        SQLiteManager(context).insertPhoto(10, 300, 100, 80, 0, "content://media/external/images/media/1")
        // insertPhoto's result is not used, so the new photo's id is read back as the largest
        // photo_id.
        val photoId = SQLiteManager(context).select("SELECT max(photo_id) AS id FROM USER_PHOTO")[0]["id"].toString().toInt()
        val photo = writeFile("image/canvas/photo/100/${photoId}_photo@2x.png", png(Color.BLUE))
        // getBasePhotoFilePath gives an absolute path; dropping the filesDir prefix makes it the
        // relative path writeFile expects.
        val basePhoto = writeFile(CommonUtil.getBasePhotoFilePath(context, photoId).removePrefix(context.filesDir.path + "/"), png(Color.GREEN))
        // The Drive already holds the backup an earlier phone made; this backup replaces it.
        drive().files().create(com.google.api.services.drive.model.File().setName(backupName),
            ByteArrayContent("application/zip", byteArrayOf(1, 2, 3))).execute()
        val main = CanvasJobSupport.launchCanvas()
        val shownBefore = husenOnFirstPage(main, "shopping list")

        backUpFromCanvas(main)
        // single fails if the upload added a second file, and the size check tells the three old
        // bytes apart from the uploaded zip.
        val stored = driveFiles().single()
        assertEquals(backupName, stored.name)
        assertTrue("the zip was uploaded", stored.getSize() > 3)

        // The data changes after the backup.
        SQLiteManager(context).update("UPDATE USER_HUSEN SET text = ? WHERE serial = ?", arrayOf("changed", serial))
        SQLiteManager(context).update("DELETE FROM USER_PHOTO WHERE photo_id = ?", arrayOf(photoId))
        // With every image file gone, the byte checks below pass only if the restore wrote the
        // files again.
        File(context.filesDir, "image").deleteRecursively()

        val screen = openBackupScreen(main)
        signIn(screen)
        // The login button reads logout, a line break and the last-update label once the screen
        // has signed in and found the backup.
        TestSupport.idleUntil { loginButton(screen).text.startsWith(context.getString(R.string.backupLogout) + "\n" + context.getString(R.string.lastupdate)) }
        TestSupport.tap(screen.findViewById(R.id.restoreBtn))
        awaitAlert(R.string.backupRestoreGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.backupRestoreComplete)

        assertEquals("shopping list", husenText(serial))
        assertEquals(1, photoRows(photoId))
        assertEquals(1, SQLiteManager(context).select("SELECT id FROM USER_IMG_HUSEN WHERE path = ?", arrayOf("user/own1.jpg")).size)
        // Each file must hold exactly the bytes written before the backup.
        assertArrayEquals(png(Color.RED), image.readBytes())
        assertArrayEquals(png(Color.BLUE), photo.readBytes())
        assertArrayEquals(png(Color.GREEN), basePhoto.readBytes())
        // assertNotSame: page 0 holds a new Husen object, so the canvas built its views again
        // rather than keeping the old one.
        assertNotSame("the canvas reloaded the restored note", shownBefore, husenOnFirstPage(main, "shopping list"))
        // One PaintPartsView on the first page, carrying the photo's original id.
        assertEquals(photoId, main.canvasViews[0].children.filterIsInstance<PaintPartsView>().single().photoId)
        assertTrue(screen.findViewById<Button>(R.id.backupBtn).isEnabled)
    }

    @Test
    fun signInAndOutOnTheBackupScreen() {
        drive().files().create(com.google.api.services.drive.model.File().setName(backupName),
            ByteArrayContent("application/zip", byteArrayOf(1, 2, 3))).execute()
        val main = CanvasJobSupport.launchCanvas()
        val screen = openBackupScreen(main)
        val backup = screen.findViewById<Button>(R.id.backupBtn)
        val restore = screen.findViewById<Button>(R.id.restoreBtn)
        // Before sign-in the button shows only the login label, and backup is disabled.
        assertEquals(context.getString(R.string.backupLogin), loginButton(screen).text.toString())
        assertFalse(backup.isEnabled)

        TestSupport.tap(loginButton(screen))
        signIn(screen)
        // The last-update line appears because the setup above left a backup file on Drive.
        TestSupport.idleUntil { loginButton(screen).text.contains(context.getString(R.string.lastupdate)) }
        assertTrue(backup.isEnabled && restore.isEnabled)

        // The same button now signs out.
        TestSupport.tap(loginButton(screen))
        TestSupport.idle()
        assertEquals(context.getString(R.string.backupLogin), loginButton(screen).text.toString())
        assertTrue(loginButton(screen).isEnabled)
        assertFalse(backup.isEnabled || restore.isEnabled)
        // Sign-out also clears the account GoogleSignIn remembers.
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
    }

    // Rules the jobs rest on.

    @Test
    fun withNoBackupYetSignInMakesTheFileTheFirstBackupFills() {
        val main = CanvasJobSupport.launchCanvas()
        val screen = openBackupScreen(main)
        TestSupport.tap(loginButton(screen))
        signIn(screen)
        // With no backup on Drive the button reads exactly logout, with no last-update line.
        TestSupport.idleUntil { loginButton(screen).text == context.getString(R.string.backupLogout) }
        val made = driveFiles().single()
        assertEquals(backupName, made.name)
        // Sign-in made the file, and it stays empty until a backup fills it.
        assertEquals(0L, made.getSize())

        TestSupport.tap(screen.findViewById(R.id.backupBtn))
        awaitAlert(R.string.backupBackupGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.backupComplete)
        val filled = driveFiles().single()
        // Same id: the backup wrote into the file sign-in made instead of adding another.
        assertEquals(made.id, filled.id)
        assertTrue(filled.getSize() > 0)
        assertTrue(loginButton(screen).text.contains(context.getString(R.string.lastupdate)))
    }

    @Test
    fun restoringABackupOfAnOldDatabaseVersionKeepsTheCurrentData() {
        // The fourth canvas menu slot is set to restore in the settings; the fifth stays backup.
        SQLiteManager(context).update("UPDATE USER_MENU SET name = ? WHERE menu_index = ?", arrayOf("restore", 4))
        val main = CanvasJobSupport.launchCanvas()
        // The backup is of a database the app left at version 22.
        SQLiteManager(context).update("UPDATE MST_DB_STATUS SET version = ?", arrayOf(22))
        backUpFromCanvas(main)
        // Set back after the backup, so the zip holds an older database version than the running
        // one.
        SQLiteManager(context).update("UPDATE MST_DB_STATUS SET version = ?", arrayOf(24))
        val serial = CanvasJobSupport.storeHusen("written after the backup", 20, 60)

        ScreenSupport.canvasMenu(main, R.id.menuButton4)
        signIn(main)
        awaitAlert(R.string.backupRestoreGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.lowversion_warning)
        pressOk()

        assertEquals("written after the backup", husenText(serial))
        // The later husen and version 24 both remain, so the older backup was refused after the
        // warning rather than applied.
        assertEquals(24L, SQLiteManager(context).select("SELECT version FROM MST_DB_STATUS")[0]["version"])
        // The progress bar is hidden again once the warning is closed.
        assertEquals(View.INVISIBLE, main.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun restoreMovesEachOverflowingPageOnANewPageKeepingItsHusensApart() {
        SQLiteManager(context).update("UPDATE USER_MENU SET name = ? WHERE menu_index = ?", arrayOf("restore", 4))
        // Written on a taller screen: below this canvas's bottom on pages 0 and 1.
        CanvasJobSupport.storeHusen("top", 20, 20)
        val low = CanvasJobSupport.storeHusen("low", 20, 400)
        // lower sits 40dp below low (440 - 400); after the move low is at 50 and lower at 90, the
        // same gap.
        val lower = CanvasJobSupport.storeHusen("lower", 20, 440)
        val next = CanvasJobSupport.storeHusen("next page", 20, 420, page = 1)
        val main = CanvasJobSupport.launchCanvas()
        backUpFromCanvas(main)

        ScreenSupport.canvasMenu(main, R.id.menuButton4)
        signIn(main)
        awaitAlert(R.string.backupRestoreGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.backupRestoreComplete)

        // Not subscribed, so each moved page starts below the ad (AD_HEIGHT 50dp); y is in dp.
        assertEquals(listOf("1 50", "1 90", "3 50"),
            listOf(low, lower, next).map { CanvasJobSupport.husenRow(it).let { row -> "${row["page"]} ${row["y"]}" } })
    }

    @Test
    fun restoreWhenTheDriveLostTheBackupShowsTheError() {
        val serial = CanvasJobSupport.storeHusen("kept", 20, 60)
        val main = CanvasJobSupport.launchCanvas()
        val screen = openBackupScreen(main)
        TestSupport.tap(loginButton(screen))
        signIn(screen)
        TestSupport.idleUntil { loginButton(screen).text == context.getString(R.string.backupLogout) }
        // The backup is deleted on Drive from elsewhere: the file the app knows is gone.
        DriveService.useFolder(driveFolders.newFolder().toPath())

        TestSupport.tap(screen.findViewById(R.id.restoreBtn))
        awaitAlert(R.string.backupRestoreGoogleDriveAlertMsg)
        pressOk()
        awaitAlert(R.string.backupRestoreGoogleDirveErrorMsg2)

        assertEquals("kept", husenText(serial))
        // After the error the restore button works again and the progress bar is hidden.
        assertTrue(screen.findViewById<Button>(R.id.restoreBtn).isEnabled)
        assertEquals(View.INVISIBLE, screen.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test
    @Config(shadows = [ShadowFileBackupHelperBase::class])
    fun backupAgentBacksUpThePreferencesHoldingUuidAndNickname() {
        val director = PropertyDirector.getInstance(context)
        director.nickname = "memo fan"
        // Reading uuid here gives the value the backup must contain.
        val uuid = director.uuid
        // The agent the manifest registers, made and started as Android does before a backup.
        val agentName = context.packageManager.getApplicationInfo(context.packageName, 0).backupAgentName
        val agent = Class.forName(agentName).getDeclaredConstructor().newInstance() as BackupAgent
        // create() brings the agent through onCreate, as the system would before onBackup.
        BackupAgentController.of(agent).create()
        // A BackupDataOutput whose Robolectric shadow records every entity written to it.
        val data = BackupDataOutputFactory.newInstance()
        val newState = ParcelFileDescriptor.open(File(context.cacheDir, "backup-state"),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)

        // A null old state means a first backup, so the shadow below writes each file whole.
        agent.onBackup(null, data, newState)

        val entity = Shadow.extract<ShadowBackupDataOutput>(data).entities.single()
        // single means exactly one entity, keyed prefs: plus the default preferences file name.
        assertEquals("prefs:${context.packageName}_preferences", entity.key())
        val backedUp = String(entity.data())
        assertTrue(backedUp.contains(uuid))
        assertTrue(backedUp.contains("memo fan"))
    }
}

/**
 * Android's native file backup (FileBackupHelperBase.performBackup_native), which Robolectric does
 * not carry: with no earlier state, each file goes whole into the backup data under its key (the
 * native code also puts a small metadata header before the bytes, left out here).
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
class ShadowFileBackupHelperBase {
    companion object {
        @JvmStatic
        @Implementation
        fun performBackup_native(oldState: FileDescriptor?, data: Long, newState: FileDescriptor,
                                 files: Array<String>, keys: Array<String>): Int {
            // Both writers are private static methods, hence the reflection and the null receiver
            // in invoke.
            val header = BackupDataOutput::class.java.getDeclaredMethod("writeEntityHeader_native",
                java.lang.Long.TYPE, String::class.java, Integer.TYPE).apply { isAccessible = true }
            val body = BackupDataOutput::class.java.getDeclaredMethod("writeEntityData_native",
                java.lang.Long.TYPE, ByteArray::class.java, Integer.TYPE).apply { isAccessible = true }
            // files and keys are parallel arrays, paired by index.
            for (i in files.indices) {
                // A file that does not exist (yet) has nothing to back up.
                if (!File(files[i]).exists()) continue
                val bytes = File(files[i]).readBytes()
                // The header carries the key and the byte count, then the same count goes with the
                // bytes.
                header.invoke(null, data, keys[i], bytes.size)
                body.invoke(null, data, bytes, bytes.size)
            }
            return 0
        }
    }
}
