/*
 * Receives broadcasts for the main screen and dispatches each action to work on the given
 * MainActivity: deleting checked notes, reloading pages, swapping backgrounds, showing menus and
 * opening other screens. Each branch reads its extras from the intent and then changes activity
 * fields or views, or starts another activity. Work that must wait for an animation, a sign-in or
 * a position adjustment is passed to callback objects built with the activity, such as
 * DeleteAnimationEnd, EditEndCallback or DragEndCallback. A note being dragged or edited is moved
 * from its page canvas into the super top layout and later put back on the current page's canvas.
 * Context menus remember a generated view id on the activity, so a repeated request while a menu
 * is still in the layout is only logged.
 */
package jp.velrilio.quickmemo

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView

import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdView

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.Config.HusenState
import jp.velrilio.quickmemo.data.Config.IntentKey
import jp.velrilio.quickmemo.data.GomibakoDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.FFUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.canvas.ContextPictureMenuView
import jp.velrilio.quickmemo.view.canvas.EditHusenView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.SuperTopView
import jp.velrilio.quickmemo.view.info.InfoActivity
import jp.velrilio.quickmemo.view.setting.SettingActivity
import jp.velrilio.quickmemo.view.setting.bg.BgSelectActivity
import jp.velrilio.quickmemo.view.setting.explain.UsageActivity
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.inquiry.InquiryActivity
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeActivity
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity

internal class MainActivityReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    /**
     * Dispatches on the action string, compared with IntentKey enum names or Config constants. An
     * unknown or null action matches no branch and does nothing. The return statements inside
     * branches end the whole method early.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            IntentKey.PLS_DELETE.name -> {
                // Both lists are replaced before collecting, so index i in deleteTargets and index
                // i in deleteTargetsPrevPos always refer to the same note and its starting
                // position.
                activity.deleteTargets = arrayListOf()
                activity.deleteTargetsPrevPos = arrayListOf()

                val canvasViewGroup = activity.canvasViews[activity.getCurrentPage()]
                // Only direct children of the current page's canvas that are Husen and checked are
                // collected. Photos and other views on the canvas are skipped.
                canvasViewGroup.children.forEach { view ->
                    if (view is Husen && view.isChecked) {
                        activity.deleteTargetsPrevPos.add(PointF(view.x, view.y))
                        activity.deleteTargets.add(view)
                    }
                }
                // If no note is checked, the state is not switched to deleting and the trash can
                // stays closed.
                if (activity.deleteTargets.size > 0) {
                    PropertyDirector.getInstance(activity).currentState = HusenState.STATE_DELETING
                    activity.openTrashCan()

                    // The animation target is 45dp from the left and 24dp (20 + 4) below the
                    // background height. For example, with density 2 and a background height of
                    // 1000 px, the target is x = 90 px and y = 1000 + 40 + 8 = 1048 px.
                    val to_x = CommonUtil.dp2px(activity, 45).toFloat()
                    val to_y = (CommonUtil.getBgHeight(activity) + CommonUtil.dp2px(activity, 20) + CommonUtil.dp2px(activity, 4)).toFloat()

                    // Starts one 100 ms animator for each target. Each animator gets its index i,
                    // so DeleteAnimationEnd can find the matching note and previous position in
                    // the two parallel lists.
                    for (i in 0..activity.deleteTargets.size - 1) {
                        val ph_x = PropertyValuesHolder.ofFloat("x", activity.deleteTargets[i].x, to_x)
                        val ph_y = PropertyValuesHolder.ofFloat("y", activity.deleteTargets[i].y, to_y)
                        ObjectAnimator.ofPropertyValuesHolder(activity.deleteTargets[i], ph_x, ph_y).apply {
                            duration = 100
                            addListener(DeleteAnimationEnd(activity, i))
                            start()
                        }
                    }
                }
            }
            IntentKey.ACTION_SUBSCRIBED.name -> activity.showAd()
            IntentKey.DISP_EXPORT.name -> {
                val intent = Intent(activity, ShareMailActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.BACKUP.name -> {
                FFUtil.getInstance().apply {
                    // The same FFUtil instance is handed to the sign-in callback, so the backup
                    // continues with that instance once sign-in finishes. RESTORE below follows
                    // the same pattern.
                    signIn(activity, BackupSignInCallback(activity, this))
                }
            }
            IntentKey.RESTORE.name -> {
                FFUtil.getInstance().apply {
                    signIn(activity, RestoreSignInCallback(activity, this))
                }
            }
            IntentKey.DISP_INQUIRY.name -> {
                val intent = Intent(activity, InquiryActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.DISP_INFO.name -> {
                val intent = Intent(activity, InfoActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.DISP_HELP.name -> {
                val intent = Intent(activity, UsageActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.RECOVER_FROM_GOMIBAKO.name -> {
                // The cast throws if the extra is missing or is not a GomibakoDAO.
                val gomibakoDAO = intent.getSerializableExtra("gomibakoDAO") as GomibakoDAO
                var pageForLoad = gomibakoDAO.page
                // A note_id of -1, or one equal to the open note, means the restored item belongs
                // to the note on screen. Only the current page and its two neighbours are reloaded
                // in place. For example, with current page 3, a restore to page 4 reloads page 4,
                // but a restore to page 7 falls through to unloadedAtPage.
                if (gomibakoDAO.note_id == -1 || gomibakoDAO.note_id == PropertyDirector.getInstance(activity).noteId) {
                    if (activity.pageControl.currentPage == pageForLoad || activity.getPrevPage() == pageForLoad || activity.getNextPage() == pageForLoad) {
                        activity.unloadDataAt(pageForLoad)
                        activity.loadDataAt(pageForLoad)
                        // Returning here skips unloadedAtPage, because the page has just been
                        // reloaded.
                        return
                    }
                }
                PropertyDirector.getInstance(activity).unloadedAtPage(pageForLoad)
            }
            IntentKey.COMPLETED_CHANGING_MAX_HUSEN_HEIGHT.name -> {
                // Walks every page canvas, not just the current one, so every Husen picks up the
                // new maximum height.
                activity.canvasViews.forEach { view ->
                    view.children.forEach { husenView ->
                        if (husenView is Husen) {
                            husenView.adjustSize()
                        }
                    }
                }
            }
            IntentKey.DISP_SET_PASSWORD.name -> {
                // The flag is set before anything else, so a second request that arrives before
                // the passcode screen is handled is ignored.
                if (!PropertyDirector.getInstance(activity).displayingPasscodeActivity) {
                    PropertyDirector.getInstance(activity).displayingPasscodeActivity = true
                    val cIntent = Intent().apply {
                        action = IntentKey.CLOSE_NOTE.name
                    }
                    // sendBroadcastSync runs the CLOSE_NOTE receivers before returning, so the
                    // note is closed before the passcode screen is started.
                    LocalBroadcastManager.getInstance(activity).sendBroadcastSync(cIntent)

                    val intent = Intent(activity, PasscodeActivity::class.java).apply {
                        putExtra(IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.set)
                    }
                    // The outcome comes back through the activity's result handling under
                    // REQUEST_CODE_INPUT_PASSCODE.
                    activity.startActivityForResult(intent, activity.REQUEST_CODE_INPUT_PASSCODE)
                }
            }
            IntentKey.END_MOVING_PHOTO.name -> {
                // A missing photoId gives -1. If no view is found, the move end is ignored.
                val pView = activity.getPaintPartsViewByPhotoId(intent.getIntExtra("photoId", -1), true)
                if (pView != null) {
                    // The photo is assigned to the page now on screen before its position is
                    // adjusted. MovingPhotoEndCallback runs after the adjustment.
                    pView.page = activity.getCurrentPage()
                    activity.positionAdjustmentOfPaintParts(pView, true, MovingPhotoEndCallback(activity, pView, context))
                }
            }
            IntentKey.SHOW_PICTURE_CONTEXT_MENU.name -> {
                // The !! throws if ff_layout is absent.
                val layout = activity.findViewById<FrameLayout>(R.id.ff_layout)!!
                // Looks up the id stored when the last picture menu was added. If that view is
                // still in the layout, this request only logs.
                val v = layout.findViewById<View>(activity.pictureContextMenuViewId)
                if (v == null) {
                    // The touch point falls back to (-1, -1) when the x or y extras are missing.
                    activity.touchedPoint = Point(intent.getIntExtra("x", -1), intent.getIntExtra("y", -1))
                    val contextPictureMenuView = ContextPictureMenuView(activity)
                    contextPictureMenuView.canvasView = activity.canvasViews[activity.getCurrentPage()]
                    contextPictureMenuView.touchPoint = activity.touchedPoint
                    contextPictureMenuView.selectedPhotoID = intent.getIntExtra(IntentKey.PHOTO_ID.name, -1)
                    // A fresh id is stored on the activity, so the next request can detect this
                    // menu.
                    activity.pictureContextMenuViewId = View.generateViewId()
                    contextPictureMenuView.id = activity.pictureContextMenuViewId
                    // canvasView, touchPoint and selectedPhotoID are all assigned before buildUI
                    // is called. The listener is attached after buildUI.
                    contextPictureMenuView.buildUI()
                    contextPictureMenuView.contextPictureMenuSelectedListener = PictureMenuSelectedListener(activity, context)
                    layout.addView(contextPictureMenuView)
                } else {
                    Log.d("MainActivity", "PictureContextMenuView already exist.")
                }
            }
            IntentKey.SHOW_CONTEXTMENU.name -> {
                val layout = activity.findViewById<FrameLayout>(R.id.ff_layout)!!
                val v = layout.findViewById<View>(activity.contextMenuViewId)
                if (v == null) {
                    activity.touchedPoint = Point(intent.getIntExtra("x", -1), intent.getIntExtra("y", -1))

                    val contextMenuView = ContextMenuView(context)
                    // The cast throws if contextMenuType is missing or is another type.
                    contextMenuView.contextMenuType = intent.getSerializableExtra("contextMenuType") as ContextMenuView.kContextMenuType
                    contextMenuView.canvasView = activity.canvasViews[activity.getCurrentPage()]
                    contextMenuView.touchPoint = activity.touchedPoint
                    // The selected note serial is -1 when the SERIAL extra is missing.
                    contextMenuView.selectedHusenSerial = intent.getIntExtra(IntentKey.SERIAL.name, -1)
                    activity.contextMenuViewId = View.generateViewId()
                    contextMenuView.id = activity.contextMenuViewId
                    contextMenuView.buildUI()
                    contextMenuView.contextMenuSelectedListener = ContextMenuSelectedListener(activity, context)
                    layout.addView(contextMenuView)
                } else {
                    Log.d("MainActivity", "ContextMenuView already exist.")
                }
            }
            IntentKey.OPEN_TRASH_CAN.name -> {
                activity.openTrashCan()
            }
            IntentKey.CHANGE_HUSEN_LIST.name -> {
                val bottomView = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
                bottomView.update()
            }
            IntentKey.CHANGE_BG.name -> {
                val instance = PropertyDirector.getInstance(context)
                // A type of "image" uses a bundled mipmap named from noteBgNo. Any other type
                // loads the note's own photo file, trying @2x first, then @3x, then falling back
                // to bg0.
                if (instance.noteBgType == "image") {
                    // For example, noteBgNo 3 gives the resource name "bg3".
                    val bgName = "bg" + instance.noteBgNo
                    val id = activity.resources.getIdentifier(bgName, "mipmap", activity.packageName)
                    // getIdentifier returns 0 when no resource has that name. Each of the three
                    // background views gets a drawable from its own call.
                    activity.bgViewLeft.background = CommonUtil.getRepeatBgBitmapDrawable(activity, id)
                    activity.bgViewCenter.background = CommonUtil.getRepeatBgBitmapDrawable(activity, id)
                    activity.bgViewRight.background = CommonUtil.getRepeatBgBitmapDrawable(activity, id)
                } else {
                    var path = "${activity.filesDir.path}/photo/bg_${instance.noteId}@2x.jpg"
                    var image = BitmapFactory.decodeFile(path)
                    if (image == null) {
                        path = "${activity.filesDir.path}/photo/bg_${instance.noteId}@3x.jpg"
                        image = BitmapFactory.decodeFile(path)

                    }
                    if (image != null) {
                        // In this branch, one drawable instance is shared by all three background
                        // views. Anti-aliasing is turned off on it.
                        val bitmapDrawable = BitmapDrawable(activity.resources, image).apply { setAntiAlias(false) }
                        activity.bgViewLeft.background = bitmapDrawable
                        activity.bgViewCenter.background = bitmapDrawable
                        activity.bgViewRight.background = bitmapDrawable
                    } else {
                        Log.d("instantiateItem", "ERROR ERROR 背景画像がない $path")
                        // When neither photo size decodes, the bundled bg0 background is used
                        // instead.
                        val id = context.resources.getIdentifier("bg0", "mipmap", context.packageName)
                        activity.bgViewLeft.background = CommonUtil.getRepeatBgBitmapDrawable(context, id)
                        activity.bgViewCenter.background = CommonUtil.getRepeatBgBitmapDrawable(context, id)
                        activity.bgViewRight.background = CommonUtil.getRepeatBgBitmapDrawable(context, id)
                    }
                }
            }
            IntentKey.DISP_HUSENSELECT.name -> {
                val intent = Intent(activity, HusenListActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.DISP_BGSELECT.name -> {
                val intent = Intent(activity, BgSelectActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.DISP_SETTING.name -> {
                val intent = Intent(activity, SettingActivity::class.java)
                activity.startActivity(intent)
            }
            IntentKey.SHOW_CANVASVIEWMENU.name -> {
                val layout = activity.findViewById<FrameLayout>(R.id.ff_layout)!!
                val v = layout.findViewById<View>(activity.canvasMenuViewId)
                if (v == null) {
                    val canvasMenuView = CanvasMenuView(context)
                    activity.canvasMenuViewId = View.generateViewId()
                    canvasMenuView.id = activity.canvasMenuViewId
                    layout.addView(canvasMenuView)
                } else {
                    Log.d("MainActivity", "CanvasMenuView already exist.")
                }
            }
            IntentKey.LOAD_NOTE.name -> {
                activity.loadNote(intent)
            }
            IntentKey.UPDATE_PAGE.name -> {
                // An explicit page extra wins. The value -1 means the extra was not sent.
                var nextPage = intent.getIntExtra("page", -1)
                if (nextPage != -1) {
                    activity.pageControl.currentPage = nextPage
                } else {
                    // Without an extra, the page comes from getCurrentPage. If it equals the page
                    // control's page, nothing changed and the method returns before any reset or
                    // load.
                    nextPage = activity.getCurrentPage()

                    if (activity.pageControl.currentPage == nextPage) {
                        val scrollView = activity.findViewById<HorizontalScrollView>(R.id.canvasScrollView)
                        Log.d("scrollDebug", ">>>>>>>>> xxxxx #${nextPage + 1} :: ${scrollView.scrollX} -- UPDATE_PAGE CANCEL ")
                        return
                    }
                    activity.pageControl.currentPage = nextPage

                    val scrollView = activity.findViewById<HorizontalScrollView>(R.id.canvasScrollView)
                    Log.d("scrollDebug", ">>>>>>>>> #${nextPage + 1} :: ${scrollView.scrollX} -- UPDATE_PAGE")
                }
                // The canvas and scroll offset are reset, then the bottom view is pointed at the
                // canvas of the new current page.
                activity.resetCanvasAndScrollViewOffset()
                (activity.findViewById<View>(R.id.canvas_bottom_view) as CanvasBottomView).currentCanvas = activity.canvasViews[activity.pageControl.currentPage]

                // Loads the current page and both neighbours, then calls unloadDataAround for the
                // current page. The page is saved as lastPage afterwards.
                activity.loadDataAt(activity.pageControl.currentPage)      //このcurrentPageはきちんと更新後になっているか？
                activity.loadDataAt(activity.pageControl.currentPage + 1)
                activity.loadDataAt(activity.pageControl.currentPage - 1)
                activity.unloadDataAround(activity.pageControl.currentPage)
                PropertyDirector.getInstance(context).apply { lastPage = activity.pageControl.currentPage }

            }
            Config.END_EDIT_HUSEN -> {
                val adview = activity.findViewById<AdView>(R.id.adView)
                // Shows the ad again; it was hidden when editing or adding a note began.
                adview.visibility = View.VISIBLE
                val mutableHusen = activity.getHusenBySerial(intent.getIntExtra("serial", -1))
                mutableHusen?.let {
                    // The note is locked, then positionAdjustment is given the height from the
                    // intent (0 if missing). EditEndCallback continues once the adjustment
                    // completes.
                    it.setLock(true)
                    activity.positionAdjustment(it, intent.getIntExtra("height", 0), false, EditEndCallback(activity, it, context, intent))
                }
            }
            IntentKey.START_MOVING_PHOTO.name -> {
                // Nothing to do when a photo starts moving.
            }
            Config.START_MOVING_HUSEN -> {
                // A note found by serial is taken off its page canvas and added to the super top
                // layout with blocking on, so it stays above the pages while it moves.
                val mutableHusen = activity.getHusenBySerial(intent.getIntExtra("serial", -1))
                mutableHusen?.let {
                    (it.parent as FrameLayout).removeView(it)
                    (activity.findViewById<View>(R.id.super_top_layout) as SuperTopView).apply {
                        addView(it)
                        setBlock(true)
                    }
                }
            }
            Config.END_DRAG -> {
                // If the note is not found, the drop is only logged and the trash can is closed.
                val husen = activity.getHusenBySerial(intent.getIntExtra("serial", -1), true)
                husen?.let {
                    // The note is locked and taken out of the super top layout, with blocking
                    // turned off. It is then added to the current page's canvas.
                    it.setLock(true)
                    (husen.parent as SuperTopView).apply {
                        removeView(husen)
                        setBlock(false)
                    }
                    activity.canvasViews[activity.pageControl.currentPage].addView(it)
                    // The note's page is updated to the current page before positionAdjustment
                    // runs with the note's own height. DragEndCallback continues afterwards.
                    it.page = activity.getCurrentPage()
                    activity.positionAdjustment(it, it.height, true, DragEndCallback(activity, context, it))
                } ?: run {
                    Log.d(">>>", "END_DRAG.... NULL!!! #${intent.getIntExtra("serial", -1)}")
                    activity.closeTrashCan()
                }
            }
            Config.EDIT_HUSEN -> {
                val mutableHusen = activity.getHusenBySerial(intent.getIntExtra("serial", -1), true)
                mutableHusen?.let {
                    // The ad is hidden while the editor is shown. END_EDIT_HUSEN shows it again.
                    activity.findViewById<AdView>(R.id.adView).visibility = View.INVISIBLE
                    activity.editHusenView = EditHusenView(activity, context, it, activity.canvasViews[activity.pageControl.currentPage])
                    (activity.findViewById<SuperTopView>(R.id.super_top_layout)).addView(activity.editHusenView)
                }
            }
            Config.ADD_NEW_HUSEN -> {
                activity.findViewById<AdView>(R.id.adView).visibility = View.INVISIBLE
                // bgType and bgName are required; the !! throws if either is missing. bgNo
                // defaults to 0.
                val bgType = intent.getStringExtra("bgType")!!
                val bgNo = intent.getIntExtra("bgNo", 0)
                val bgName = intent.getStringExtra("bgName")!!
                val sx = intent.getFloatExtra("x", 0f)
                val sy = intent.getFloatExtra("y", 0f)
                // A destY of -1 means no fixed destination was sent. With a destination, the note
                // is centred horizontally: for a screen width of 1080 and an initial width of 600,
                // x is (1080 - 600) / 2 = 240. Without one, x and y come from the intent, with y
                // moved down by the background height.
                val destY = intent.getFloatExtra("destY", -1f)
                val lHusenBgData = HusenBgData(bgType, bgNo, bgName)
                val lHusen = Husen(context, lHusenBgData)
                if (destY != -1f) {
                    lHusen.x = (CommonUtil.getScreenSize(activity).width - PropertyDirector.getInstance(activity).initHusenWidth) / 2f
                    lHusen.y = destY
                } else {
                    lHusen.x = sx
                    lHusen.y = sy + CommonUtil.getBgHeight(activity)
                }
                // Width, text size and text colour start from the stored defaults.
                lHusen.setWidth(PropertyDirector.getInstance(activity).initHusenWidth)
                lHusen.textSizeDp = PropertyDirector.getInstance(activity).defaultTextSize
                lHusen.textColor = PropertyDirector.getInstance(activity).defaultTextColor

                (activity.findViewById<View>(R.id.super_top_layout) as SuperTopView).apply {
                    // The new note goes into the super top layout with blocking on, not onto a
                    // page canvas. The editor is created for it against the current page's canvas
                    // and added on top.
                    setBlock(true)
                    addView(lHusen)
                }
                activity.editHusenView = EditHusenView(activity, context, lHusen, activity.canvasViews[activity.pageControl.currentPage])
                (activity.findViewById<View>(R.id.super_top_layout) as FrameLayout).addView(activity.editHusenView)
            }
        }
    }
}
