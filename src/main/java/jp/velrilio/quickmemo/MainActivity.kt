/*
 * Hosts a note as a row of CanvasView pages inside a horizontal scroll view, places Husen views
 * and PaintPartsView photos on those pages, and handles paging, menus, deletion and the results of
 * other screens. The scroll view works as a rotating window. resetCanvasAndScrollViewOffset moves
 * every canvas so the current page sits in slot SCROLL_VIEW_OFFSET_NUM and puts scrollX back on
 * that slot. getCurrentPage reads the page from pageControl plus how far the scroll has moved from
 * that slot. Touch handlers share touchPoint, isDragging, isLongPressed, isPaging and
 * enabledTapScroll, and they talk to the rest of the app through synchronous local broadcasts such
 * as UPDATE_PAGE. positionAdjustment and positionAdjustmentOfPaintParts clamp a dropped item, move
 * it to a neighbouring page, or start its deletion.
 */
package jp.velrilio.quickmemo

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.ArrayList
import java.util.Date

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.MoveHusenDAO
import jp.velrilio.quickmemo.data.MovePictureDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.SQLiteVersionManager
import jp.velrilio.quickmemo.data.UserHusenDAO
import jp.velrilio.quickmemo.data.UserPhotoDAO
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.FFUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import jp.velrilio.quickmemo.view.canvas.CanvasView
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.canvas.EditHusenView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.PageControlView
import jp.velrilio.quickmemo.view.canvas.PaintPartsView
import jp.velrilio.quickmemo.view.canvas.SuperTopView
import jp.velrilio.quickmemo.view.canvas.guide.GuideFragmentDialog
import jp.velrilio.quickmemo.view.canvas.photo.PhotoEditActivity
import jp.velrilio.quickmemo.view.note.NoteActivity

import org.jetbrains.anko.alert

class MainActivity : AppCompatActivity() {

    /**
     * Matched in onActivityResult. An OK result that carries a data Uri is passed on to
     * PhotoEditActivity under REQUEST_CODE_EDITIMG, together with the current page.
     */
    val REQUEST_CODE_GETIMG = 100   // From GalleryCode

    /**
     * An OK result carries PHOTO_ID. That photo row is loaded and added as a PaintPartsView to the
     * canvas at pageControl.currentPage.
     */
    val REQUEST_CODE_EDITIMG = 200  // Inner Code

    /**
     * Used by the folder button. An OK result reloads the note, passing the returned intent to
     * loadNote.
     */
    val REQUEST_CODE_NOTELIST = 300 // Note List Code

    /**
     * Any result other than RESULT_OK closes the current note and reopens the note list under
     * REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE.
     */
    val REQUEST_CODE_INPUT_PASSCODE = 400 // パスコードを入力

    /**
     * A non-OK result restarts the note list with "noHomeButton" under this same code. The list
     * keeps coming back until an OK result loads a note.
     */
    val REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE = 500

    /**
     * On RESULT_OK, the items recorded in movePictureDAO or moveHusenDAO (chosen by MOVE_TYPE) are
     * moved to the NOTE_ID returned, and that note is loaded.
     */
    val REQUEST_CODE_MOVE = 600

    /**
     * The last rawY seen on a paging button. A vertical drag changes the page once the squared
     * distance from this value passes 1000, which is about 32 px.
     */
    var _prevTouchPagingBtnPosY: Float = 0.toFloat()
    /**
     * The raw position at ACTION_DOWN on a paging button. ACTION_UP reads it with !!, so it must
     * be set by a DOWN first.
     */
    var _touchPagingBtnPos: PointF? = null

    /**
     * Registered in onCreate for every action in the filter, and unregistered in onDestroy on the
     * same applicationContext instance.
     */
    private val receiver = MainActivityReceiver(this)

    /**
     * The three backgrounds sit one screen width apart, at slots SCROLL_VIEW_OFFSET_NUM - 1,
     * SCROLL_VIEW_OFFSET_NUM and SCROLL_VIEW_OFFSET_NUM + 1.
     */
    lateinit var bgViewLeft: View
    lateinit var bgViewCenter: View
    lateinit var bgViewRight: View

    /**
     * One CanvasView per page, and the list index equals the page number. It is indexed by page
     * everywhere, so its size must match maxPage. initCanvasViews rebuilds it.
     */
    var canvasViews: MutableList<CanvasView> = arrayListOf<CanvasView>()

    /**
     * Stays -1 until a view id is assigned. onBackPressed looks up canvasMenuViewId to close an
     * open canvas menu.
     */
    var contextMenuViewId: Int = -1
    var pictureContextMenuViewId: Int = -1
    var canvasMenuViewId: Int = -1

    /**
     * Gate for programmatic paging. A fling or a paging-button action clears it.
     * resetCanvasAndScrollViewOffset sets it back to true 150 ms later, so a second page change
     * cannot start before the window is re-centred.
     */
    var enabledTapScroll: Boolean = true

    /**
     * The Husen waiting for delete confirmation. positionAdjustment sets it and deleteHusen clears
     * it.
     */
    var lastEditTarget: Husen? = null
    /**
     * The clamped position computed by positionAdjustment when the delete was requested. It is
     * kept alongside lastEditTarget.
     */
    var lastEditHusenPos: PointF? = null
    /**
     * The PaintPartsView waiting for delete confirmation. positionAdjustmentOfPaintParts sets it.
     */
    var lastEditPaintPartsTarget: PaintPartsView? = null

    lateinit var pageControl: PageControlView

    /**
     * Runs longPressReceiver Config.LONG_PRESS_TIME after ACTION_DOWN. Moving more than 5 px or
     * lifting the finger removes the callback before it fires.
     */
    var longPressHandler = Handler()
    /**
     * Sets isLongPressed first, so the later ACTION_UP returns without a tap menu or a snap. The
     * background context menu opens at the touch point only when the scroll rests exactly on a
     * page boundary.
     */
    var longPressReceiver: Runnable = object : Runnable {
        override fun run() {
            isLongPressed = true
            val scrollView = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
            // Example with width 1080: scrollX 2160 gives remainder 0 and the menu opens; scrollX
            // 2200 gives 40 and the long press is dropped.
            if (scrollView.scrollX % CommonUtil.getScreenSize(this@MainActivity).width == 0) {
                val i = Intent()
                i.action = Config.IntentKey.SHOW_CONTEXTMENU.name
                i.putExtra("x", touchPoint.x)
                i.putExtra("y", touchPoint.y)
                i.putExtra("contextMenuType", ContextMenuView.kContextMenuType.kBgContext)
                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcastSync(i)
            } else {
                Log.d("scrollDebug", ">>>>>>>>> #" + (pageControl.currentPage + 1).toString() + " :: " + findViewById<HorizontalScrollView>(R.id.canvasScrollView).scrollX.toString() + " -- xxxxx " + "長押しキャンセル")
            }
        }
    }

    /**
     * Becomes true once a move exceeds 5 px of |dx|+|dy|. On ACTION_UP it tells a tap (which opens
     * the canvas menu) from a drag.
     */
    var isDragging: Boolean = false
    /**
     * Time of ACTION_DOWN in milliseconds. ACTION_UP treats gestures shorter than 200 ms as
     * flings.
     */
    var touchTime: Long = 0
    /**
     * Set on every ACTION_DOWN. MOVE, UP and the long-press runnable read it, so it is always
     * assigned before those paths run.
     */
    lateinit var touchPoint: Point
    var isLongPressed: Boolean = false
    /**
     * pasteHusen uses it as the paste origin. It is lateinit, so it must be assigned before a
     * paste.
     */
    lateinit var touchedPoint: Point
    /**
     * True while scrollX is off a page boundary. The first scroll event that lands exactly on a
     * boundary afterwards clears it and sends UPDATE_PAGE once.
     */
    var isPaging = false
    /**
     * Stops openTrashCan from starting a second animation while one is running. The open
     * animation's end clears it, and so does closeTrashCan.
     */
    var isOpeningTrashCan: Boolean = false

    lateinit var editHusenView: EditHusenView

    /**
     * Read by the REQUEST_CODE_MOVE result. Its photoIds and pages must be filled before the move
     * screen returns OK.
     */
    lateinit var movePictureDAO: MovePictureDAO
    /**
     * Read by the REQUEST_CODE_MOVE result for Husen moves. Its serials and pages must be filled,
     * and pages must be non-empty.
     */
    lateinit var moveHusenDAO: MoveHusenDAO

    lateinit var deleteTargetsPrevPos: ArrayList<PointF>
    lateinit var deleteTargets: ArrayList<Husen>

    var bgWidth:Int  = 0

    /**
     * When subscribed, shrinks the ad view to height 0. Otherwise it initializes ads, loads a
     * banner and sets the height to 50 dp. positionAdjustment and positionAdjustmentOfPaintParts
     * use this height as the top limit when the user is not subscribed.
     */
    fun showAd(){
        var isSubscribed = BillingClientUtil.getInstance(this@MainActivity).isSubscribed()
        var bottomView = findViewById<AdView>(R.id.adView)
        if (isSubscribed == true) {
            var lp = bottomView.layoutParams
            lp.height = 0
            bottomView.layoutParams = lp
        } else {
            MobileAds.initialize(this, resources.getString(R.string.ad_app_id))
            var adRequest = AdRequest.Builder().build()
            var adView = findViewById<AdView>(R.id.adView)
            adView.loadAd(adRequest)

            var lp = bottomView.layoutParams
            lp.height = CommonUtil.dp2px(this, 50)
        }
    }

    /**
     * Closes the topmost overlay first: an open EditHusenView is cancelled, otherwise an open
     * canvas menu is removed. Only when neither is present does the default back handling run.
     */
    override fun onBackPressed() {
        val viewGroup = findViewById<ViewGroup>(R.id.super_top_layout)
        var isEditMode = false
        for (view: View in viewGroup.children) {
            if (view is EditHusenView) {
                isEditMode = true
            }
        }
        if(isEditMode){
            // Casts the first child of super_top_layout, so the edit view is expected at index 0
            // whenever one is present.
            var edtHusen = viewGroup.children.elementAt(0) as EditHusenView
            edtHusen.onCancel()
        }else if (findViewById<FrameLayout>(R.id.mainLayout).findViewById<View>(canvasMenuViewId) != null) {
            var canvasMenuView = findViewById<FrameLayout>(R.id.mainLayout).findViewById<CanvasMenuView>(canvasMenuViewId)
            findViewById<FrameLayout>(R.id.ff_layout).removeView(canvasMenuView)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The receiver was registered through applicationContext, so it must be removed from the same
     * instance here.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }

    /**
     * With a cached subscription the ad state is applied at once. Otherwise the latest receipt is
     * checked asynchronously, and showAd runs in the callback whatever the outcome, because showAd
     * reads the subscription state itself.
     */
    override fun onResume() {
        super.onResume()
        var isSubscribed = BillingClientUtil.getInstance(this@MainActivity).isSubscribed()
        if (isSubscribed == true) {
            showAd()
        }else{
            BillingClientUtil.getInstance(this@MainActivity).checkLatestRecipt{isSubscribed,code,statusCode ->
                showAd()
            }
        }
    }

    /**
     * Order matters here. The database environment is checked before any SQLite access, and
     * BG_HEIGHT is stored before any layout or adjustment uses it. Listeners and the receiver are
     * registered before loadNote sends its broadcasts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        SQLiteVersionManager.checkVersionAndUpdateEnvironment(this)

        Config.BG_HEIGHT = CommonUtil.getBgHeight(this)

        // Returning true consumes every event on the button, so all handling happens in
        // invokePagingBtn with direction +1.
        findViewById<View>(R.id.nextPageBtn).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                invokePagingBtn(event, 1)
                return true
            }
        })

        findViewById<View>(R.id.prevPageBtn).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                invokePagingBtn(event, -1)
                return true
            }
        })

        // All three backgrounds share one LayoutParams instance, and each sets the same screen
        // width on it. With width 1080 and SCROLL_VIEW_OFFSET_NUM at 2, they would sit at x 1080,
        // 2160 and 3240.
        bgViewLeft = View(this)
        val bgLayoutParamsLeft = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        bgViewLeft.layoutParams = bgLayoutParamsLeft
        bgViewLeft.layoutParams.width = CommonUtil.getScreenSize(this@MainActivity).width
        bgViewLeft.x = ((Config.SCROLL_VIEW_OFFSET_NUM) - 1) * CommonUtil.getScreenSize(this@MainActivity).width.toFloat()
        findViewById<FrameLayout>(R.id.bgLayout).addView(bgViewLeft)

        bgViewCenter = View(this)
        bgViewCenter.layoutParams = bgLayoutParamsLeft
        bgViewCenter.layoutParams.width = CommonUtil.getScreenSize(this@MainActivity).width
        bgViewCenter.x = (Config.SCROLL_VIEW_OFFSET_NUM) * CommonUtil.getScreenSize(this@MainActivity).width.toFloat()
        findViewById<FrameLayout>(R.id.bgLayout).addView(bgViewCenter)

        bgViewRight = View(this)
        bgViewRight.layoutParams = bgLayoutParamsLeft
        bgViewRight.layoutParams.width = CommonUtil.getScreenSize(this@MainActivity).width
        bgViewRight.x = ((Config.SCROLL_VIEW_OFFSET_NUM) + 1) * CommonUtil.getScreenSize(this@MainActivity).width.toFloat()
        findViewById<FrameLayout>(R.id.bgLayout).addView(bgViewRight)

        // One-shot listener. The window can only be re-centred once the scroll view has a size,
        // and the listener removes itself so later layouts do not reset the scroll.
        findViewById<HorizontalScrollView>(R.id.canvasScrollView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                resetCanvasAndScrollViewOffset()
                findViewById<HorizontalScrollView>(R.id.canvasScrollView).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })



        // ScrollEv
        findViewById<HorizontalScrollView>(R.id.canvasScrollView).setOnScrollChangeListener(object : View.OnScrollChangeListener {
            // Landing detection. Any off-boundary position sets isPaging. The next event that
            // lands exactly on a multiple of the width ends paging and broadcasts UPDATE_PAGE, so
            // one page change produces one update.
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (scrollX % CommonUtil.getScreenSize(this@MainActivity).width == 0) {
                    if (isPaging) {
                        isPaging = false
                        Log.d("scrollDebug", ">>>>>>>>> #" + (pageControl.currentPage + 1).toString() + " :: " + findViewById<HorizontalScrollView>(R.id.canvasScrollView).scrollX.toString() + " -- ぴったり :: xxxxx " + "smoothScrollBy")
                        findViewById<HorizontalScrollView>(R.id.canvasScrollView).smoothScrollBy(0, 0)
                        val intent = Intent()
                        intent.action = Config.IntentKey.UPDATE_PAGE.name
                        LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcastSync(intent)
                    }
                } else {
                    isPaging = true
                }
            }

        })

        // DOWN and MOVE return false so the scroll view still drags natively. UP returns true,
        // replacing the native fling with the page snap below.
        findViewById<HorizontalScrollView>(R.id.canvasScrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    val touchX = event.x.toInt()
                    val touchY = event.y.toInt()
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            isLongPressed = false
                            isDragging = false
                            touchTime = Date().time
                            touchPoint = Point(touchX, touchY)
                            // The long-press timer restarts on each DOWN, after the gesture flags
                            // are cleared.
                            longPressHandler.postDelayed(longPressReceiver, Config.LONG_PRESS_TIME);
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = touchX - touchPoint.x
                            val dy = touchY - touchPoint.y
                            // ドラッグ中は、長押しキャンセルする
                            if ((Math.abs(dx) + Math.abs(dy)) > 5) {
                                longPressHandler.removeCallbacks(longPressReceiver)
                                // UPDATE_PAGE is sent only on the first qualifying move of a
                                // gesture, because isDragging is set just after.
                                if (!isDragging) {
                                    Log.d("scrollDebug", ">>>>>>>>> #" + (pageControl.currentPage + 1).toString() + " :: " + findViewById<HorizontalScrollView>(R.id.canvasScrollView).scrollX.toString() + " -- 指かけた")
                                    val intent = Intent()
                                    intent.action = Config.IntentKey.UPDATE_PAGE.name
                                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcastSync(intent)
                                }
                                isDragging = true
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            // The long press already showed its menu, so this release neither
                            // opens the canvas menu nor snaps.
                            if (isLongPressed) return true
                            // 指を離したときにBGメニュー表示かどうかのチェック
                            if (!isDragging) {
                                val intent = Intent()
                                intent.action = Config.IntentKey.SHOW_CANVASVIEWMENU.name
                                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcastSync(intent)
                            }
                            longPressHandler.removeCallbacks(longPressReceiver)

                            // ドラッグの速度からの早送り
                            val scrollView = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
                            // Nearest page slot. Example: scrollX 2700 with width 1080 gives 2.5,
                            // which Math.round turns into slot 3.
                            var currentPoint = Math.round(scrollView.scrollX.toDouble() / scrollView.width).toInt()
                            val touchDiffTime = Date().time - touchTime

                            Log.d("aa", ">>>>>>>>TIME: " + (touchDiffTime.toString() + ", det:" + (touchX - touchPoint.x) + ", a:" + ((touchX - touchPoint.x).toFloat() / touchDiffTime).toString()))
                            // A fling is a gesture shorter than 200 ms that moved more than 19 px
                            // horizontally. A leftward swipe (negative dx) advances one slot, and
                            // a rightward swipe goes back one.
                            if (touchDiffTime < 200 && Math.abs(touchX - touchPoint.x) > 19) {
                                enabledTapScroll = false
                                if (touchX - touchPoint.x < 0) {
                                    currentPoint++
                                } else {
                                    currentPoint--
                                }
                                // Keeps the slot within 0 to maxPage - 1. For example, with
                                // maxPage 5 a fling to slot 5 stays at 4.
                                if (currentPoint < 0) {
                                    currentPoint = 0
                                } else if (PropertyDirector.getInstance(this@MainActivity).maxPage <= currentPoint) {
                                    currentPoint = PropertyDirector.getInstance(this@MainActivity).maxPage - 1
                                }
                            }
                            // Limits the snap to one width from the current scroll. Example:
                            // scrollX 2160, target 4320: the difference 2160 exceeds 1080, so the
                            // target becomes 3240.
                            var scrollTo = currentPoint * scrollView.width
                            val scrollViewDiffX = scrollTo - scrollView.scrollX
                            if (scrollViewDiffX > scrollView.width) {
                                scrollTo -= scrollView.width
                            } else if ((scrollView.scrollX - scrollTo) > scrollView.width) {
                                scrollTo += scrollView.width
                            }

                            findViewById<HorizontalScrollView>(R.id.canvasScrollView).smoothScrollTo(scrollTo, 0)
                            return true
                        }
                    }
                }
                return false
            }
        })

        // Every action the receiver handles must be listed here. A broadcast whose action is
        // missing is never delivered to MainActivity.
        val filter = IntentFilter()
        filter.addAction(Config.IntentKey.UPDATE_PAGE.name)
        filter.addAction(Config.IntentKey.LOAD_NOTE.name)
        filter.addAction(Config.END_EDIT_HUSEN)
        filter.addAction(Config.START_MOVING_HUSEN)
        filter.addAction(Config.EDIT_HUSEN)
        filter.addAction(Config.ADD_NEW_HUSEN)
        filter.addAction(Config.END_DRAG)
        filter.addAction(Config.IntentKey.START_MOVING_PHOTO.name)
        filter.addAction(Config.IntentKey.END_MOVING_PHOTO.name)
        filter.addAction(Config.IntentKey.OPEN_TRASH_CAN.name)
        filter.addAction(Config.IntentKey.SHOW_CANVASVIEWMENU.name)
        filter.addAction(Config.IntentKey.SHOW_PICTURE_CONTEXT_MENU.name)
        filter.addAction(Config.IntentKey.DISP_SETTING.name)
        filter.addAction(Config.IntentKey.DISP_BGSELECT.name)
        filter.addAction(Config.IntentKey.DISP_HUSENSELECT.name)
        filter.addAction(Config.IntentKey.DISP_HELP.name)
        filter.addAction(Config.IntentKey.DISP_INFO.name)
        filter.addAction(Config.IntentKey.DISP_INQUIRY.name)
        filter.addAction(Config.IntentKey.DISP_EXPORT.name)
        filter.addAction(Config.IntentKey.BACKUP.name)
        filter.addAction(Config.IntentKey.RESTORE.name)
        filter.addAction(Config.IntentKey.CHANGE_BG.name)
        filter.addAction(Config.IntentKey.CHANGE_HUSEN_LIST.name)
        filter.addAction(Config.IntentKey.PLS_DELETE.name)
        filter.addAction(Config.IntentKey.SHOW_CONTEXTMENU.name)
        filter.addAction(Config.IntentKey.DISP_SET_PASSWORD.name)
        filter.addAction(Config.IntentKey.COMPLETED_CHANGING_MAX_HUSEN_HEIGHT.name)
        filter.addAction(Config.IntentKey.RECOVER_FROM_GOMIBAKO.name)
        filter.addAction(Config.IntentKey.ACTION_SUBSCRIBED.name)

        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, filter)

        pageControl = findViewById(R.id.pagecontrol)

        // Opens the note list. Its OK result reloads the note through REQUEST_CODE_NOTELIST.
        findViewById<ImageButton>(R.id.folderbtn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@MainActivity, NoteActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_NOTELIST)
            }
        })

        // Called with no intent. For a secret note this path locks it and broadcasts
        // DISP_SET_PASSWORD.
        loadNote()

        // Release info is checked only on launches that do not show the first-run guide.
        if(!showFirstGuide()){
            checkReleaseInfo()
        }

        // Stores the current version even when the guide was shown, so the next launch does not
        // fetch release info for this version.
        if (PropertyDirector.getInstance(this).dispNews) {
            PropertyDirector.getInstance(this).shownReleaseInfoVersion = BuildConfig.VERSION_NAME
        }
    }

    /**
     * Detaches and drops the old canvases, then widens canvasLayout to width × maxPage and creates
     * one CanvasView per page. Example: maxPage 5 and width 1080 give a 5400 px layout with
     * canvases at x 0, 1080 … 4320. resetCanvasAndScrollViewOffset later moves these x values.
     */
    fun initCanvasViews() {
        val propertyDirector = PropertyDirector.getInstance(this)

        for (view: View in canvasViews) {
            // Clears the background of each old canvas before it is removed and discarded.
            view.setBackgroundDrawable(null)
            if(view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }
        }
        // Empties the list in place, so any holder of the same list reference sees the new
        // canvases.
        canvasViews.removeAll { _ -> true }
        var pageViewsLayoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pageViewsLayoutParam.width = CommonUtil.getScreenSize(this@MainActivity).width * propertyDirector.maxPage
        var pageViews = findViewById<FrameLayout>(R.id.canvasLayout)
        pageViews.layoutParams = pageViewsLayoutParam
        (0..propertyDirector.maxPage - 1).forEach {
            var canvasView = CanvasView(this)
            var canvasViewLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            canvasViewLayoutParams.width = CommonUtil.getScreenSize(this@MainActivity).width
            canvasView.layoutParams = canvasViewLayoutParams
            canvasView.page = it
            canvasView.x = CommonUtil.getScreenSize(this@MainActivity).width * it.toFloat()
            canvasViews.add(canvasView)
            findViewById<FrameLayout>(R.id.canvasLayout).addView(canvasView)
        }
    }

    /**
     * The flag is saved before the dialog is shown, so the guide appears once even if the app
     * closes right after. Returns true only when it was shown now.
     */
    fun showFirstGuide(): Boolean {
        if (!PropertyDirector.getInstance(this).displayedHelpAlert) {
            PropertyDirector.getInstance(this).displayedHelpAlert = true
            val guideDialog = GuideFragmentDialog()
            guideDialog.show(supportFragmentManager, "")
            return true
        }
        return false
    }

    /**
     * Paging-button gestures. A tap scrolls one slot in the button's direction. A vertical drag
     * scrolls one slot by drag direction: moving up goes to the previous slot and moving down to
     * the next, whichever button was pressed.
     */
    fun invokePagingBtn(event: MotionEvent, direction: Int) {
        val width = CommonUtil.getScreenSize(this).width
        // The scroll position of the centre slot, where the current page rests after a reset.
        val basePositonX = (Config.SCROLL_VIEW_OFFSET_NUM) * width
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                _touchPagingBtnPos = PointF(event.rawX, event.rawY)
                _prevTouchPagingBtnPosY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                if (enabledTapScroll) {
                    var scrollView = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
                    // Drag paging happens only while the scroll rests exactly on the centre slot
                    // and enabledTapScroll is true. The flag is cleared on the first step, so a
                    // drag changes at most one page per reset.
                    if (scrollView.scrollX == basePositonX) {
                        // Example: moving from rawY 500 to 460 gives 40² = 1600 > 1000, and
                        // moveDirection is -1 because the finger moved up.
                        if ((_prevTouchPagingBtnPosY - event.rawY) * (_prevTouchPagingBtnPosY - event.rawY) > 1000) {
                            enabledTapScroll = false
                            val moveDirection = if (_prevTouchPagingBtnPosY > event.rawY) -1 else 1
                            val scrollTo = (Config.SCROLL_VIEW_OFFSET_NUM + (moveDirection)) * width
                            _prevTouchPagingBtnPosY = event.rawY
                            findViewById<HorizontalScrollView>(R.id.canvasScrollView).smoothScrollTo(scrollTo, 0)
                            // smoothScrollTo animates, so scrollX usually differs right after the
                            // call. In that case onScrollChange sends UPDATE_PAGE on landing
                            // instead of this branch.
                            if (findViewById<HorizontalScrollView>(R.id.canvasScrollView).scrollX == scrollTo) {
                                val intent = Intent()
                                intent.action = Config.IntentKey.UPDATE_PAGE.name
                                LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val pos = PointF(event.rawX, event.rawY)
                // Compares each point's distance from the screen origin, not the distance between
                // the two points. A difference under 10 dp counts as a tap.
                val len = Math.abs(pos.length() - _touchPagingBtnPos!!.length())
                if (enabledTapScroll) {
                    if (len < CommonUtil.dp2px(this, 10)) {
                        enabledTapScroll = false
                        val scrollTo = (Config.SCROLL_VIEW_OFFSET_NUM + (direction)) * width
                        findViewById<HorizontalScrollView>(R.id.canvasScrollView).smoothScrollTo(scrollTo, 0)
                        if (findViewById<HorizontalScrollView>(R.id.canvasScrollView).scrollX == scrollTo) {
                            val intent = Intent()
                            intent.action = Config.IntentKey.UPDATE_PAGE.name
                            LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches release info once per app version, and only when dispNews is on. The new version is
     * recorded before the request is sent, so a failed request is not retried for this version.
     * ReleaseInfoHandler handles the JSON response.
     */
    fun checkReleaseInfo() {
        if(!PropertyDirector.getInstance(this).dispNews){
            return
        }

        val version = BuildConfig.VERSION_NAME
        val shownReleaseInfoVersion = PropertyDirector.getInstance(this).shownReleaseInfoVersion
        if(version != shownReleaseInfoVersion) {
            PropertyDirector.getInstance(this).shownReleaseInfoVersion = version

            var account = ""
            var lang = ""
            // Picks the account and language parameters from the language setting.
            if(PropertyDirector.getInstance(this).isLangJapanese){
                 account = "@sampleAccountJa"
                 lang = "ja"
            } else{
                 account = "@sampleAccountEn"
                 lang = "en"
            }

            val type = "version"
            var param = listOf("type" to type, "account" to account, "lang" to lang, "version" to version)
            "https://release-info.example/twitter/tweetinfoget.php".httpPost(
                parameters = param
            ).responseJson(
                ReleaseInfoHandler(this)
            )
        }
    }

    /**
     * Turns the loading overlay on or off. Blocking shows the progress bar, tints super_top_layout
     * with a black of alpha 0x80 (about 50%) and enables its block flag. Unblocking reverses all
     * three.
     */
    fun showLoadingAndBlock(isBlock: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val view = findViewById<SuperTopView>(R.id.super_top_layout)
        if (isBlock) {
            progressBar.visibility = View.VISIBLE
            view.setBackgroundColor(0x80000000.toInt());
            view.setBlock(true)
        } else {
            progressBar.visibility = View.INVISIBLE
            view.setBackgroundColor(0x00000000.toInt());
            view.setBlock(false)
        }
    }

    /**
     * Re-centres the rotating window. It keeps the finger's offset within the current page, moves
     * each canvas so the current page lands in slot SCROLL_VIEW_OFFSET_NUM, and sets scrollX to
     * that slot plus the offset. The visible content does not jump.
     */
    fun resetCanvasAndScrollViewOffset() {

        val propertyDir = PropertyDirector.getInstance(this)

        // 画面表示サイズ
        val screenWidth = CommonUtil.getScreenSize(this).width

        // 現在のスクロール位置:scrollX。このオフセットを維持
        val canvasSc2 = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
        // The offset is kept within about half a width. With width 1080, scrollX 3300 keeps +60,
        // while scrollX 3200 gives 1040 > 540 and so becomes -40.
        var positionOffset = canvasSc2.scrollX % screenWidth
        // スクロール位置の判定処理を記述
        if (positionOffset > screenWidth / 2) {
            positionOffset -= screenWidth
        }

        // Slot shift for every page. With SCROLL_VIEW_OFFSET_NUM at 2, current page 0 and maxPage
        // 5, pages 0 to 4 go to slots 2, 3, 4, 0, 1. Page 4 then sits to the left of page 0 and
        // page 1 to its right.
        val pageShift = Config.SCROLL_VIEW_OFFSET_NUM - pageControl.currentPage
        // Canvasの配置をnoto(とりあえずxのみ)
        canvasViews.forEach {
            var page: Int = it.page + pageShift
            // Wraps the slot by one maxPage in either direction to keep it within 0 to maxPage -
            // 1.
            if (propertyDir.maxPage - 1 < page) {
                page -= propertyDir.maxPage
            } else if (page < 0) {
                page += propertyDir.maxPage
            }
            it.x = (page * screenWidth.toFloat())
        }

        // スクロールをずらす
        val tempScrollView = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
        tempScrollView.scrollX =
            (screenWidth * Config.SCROLL_VIEW_OFFSET_NUM) + positionOffset

        Log.d(
            "scrollDebug",
            ">>>>>>>>> #" + (pageControl.currentPage + 1).toString() + " :: " + canvasSc2.scrollX.toString() + " -- resetCanvasAndScrollViewOffset : " + (positionOffset + CommonUtil.getScreenSize(this@MainActivity).width * Config.SCROLL_VIEW_OFFSET_NUM).toString()
        )
        // 連打防止策
        val handler = Handler()
        // Paging input is re-enabled 150 ms after the window is re-centred.
        handler.postDelayed({
            enabledTapScroll = true
        }, 150)
    }

    /**
     * Builds one "?" per serial, for example "?,?,?" for three serials, and substitutes that list
     * for every "?" in HUSENS_SORTED_BY_Y. The serials are then bound to the placeholders. The
     * texts of the returned rows are joined with newlines in query order.
     */
    fun getHusensText(serials: ArrayList<Int>): String {
        var sql = ""
        serials.forEach {
            if (sql != "") {
                sql = sql + ","
            }
            sql = sql + "?"
        }
        sql = SQL.HUSENS_SORTED_BY_Y.replace("?", sql)
        val dbm = SQLiteManager(this)
        var text = ""
        // With an empty list the placeholder is replaced by nothing, and the result is whatever
        // that query returns.
        UserHusenDAO.createDAOs(dbm.select(sql, serials.toArray())).forEach {
            if (text != "") {
                text += "\n"
            }
            text += it.text
        }
        return text
    }


    /**
     * Animates every Husen on the current page to one x over 100 ms and saves each one when its
     * animation ends. A leftPosition of 0 or less centres each note separately: width 1080 and
     * note width 400 give x 340.
     */
    fun alignHusen(leftPosition: Float) {
        val page = getCurrentPage()
        val husenViews: MutableList<Husen> = arrayListOf<Husen>()
        val canvas = canvasViews[page]
        // Only direct Husen children move. PaintPartsView photos on the same canvas are left as
        // they are.
        canvas.children.forEach {
            if (it is Husen) {
                husenViews.add(it)
            }
        }

        if (husenViews.size == 0) {
            return
        }

        husenViews.forEach {
            val toX = if (leftPosition > 0) {
                leftPosition
            } else {
                (CommonUtil.getScreenSize(this).width.toFloat() - it.width) / 2
            }

            var pvhX = PropertyValuesHolder.ofFloat("x", it.x, toX)
            val animX = ObjectAnimator.ofPropertyValuesHolder(
                it, pvhX
            ).setDuration(100)
            animX.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    SQLiteManager(this@MainActivity).updateHusen(it)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            animX.start()
        }
    }


    /**
     * Creates new notes from the copied serials at touchedPoint. Each one is stored as a new row,
     * and its serial becomes the new insert id. Each copy sits HUSEN_HEIGHT + 10 px below the
     * previous one. It is then clamped to the screen, saved again and counted in the page display.
     */
    fun pasteHusen() {
        val context = this@MainActivity
        var index = 0
        PropertyDirector.getInstance(context).copiedHusenSerials.forEach {
            val dbm = SQLiteManager(context)
            // A serial with no row is skipped before index grows, so missing notes leave no gap in
            // the stack.
            val dao: UserHusenDAO = dbm.getHusenWithSerial(it) ?: return@forEach
            val x = touchedPoint.x
            val y = touchedPoint.y + index
            // The DAO stores positions in dp, so the touch position in px is converted first.
            dao.dpX = CommonUtil.px2dp(context, x)
            dao.dpY = CommonUtil.px2dp(context, y)
            dao.page = this.getCurrentPage()
            val husen = Husen(context, dao)
            canvasViews[this.getCurrentPage()].addView(husen)
            val insertId = SQLiteManager(context).addHusen(husen)
            husen.serial = insertId
            // sendNextPage is false, so pasting never moves a note to another page and never asks
            // to delete it.
            positionAdjustment(husen, husen.height, false) {
                SQLiteManager(this).updateHusen(husen)
                updatePageControlDisplay()
            }
            index += resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT) + 10
        }
    }

    /**
     * Stacks the current page's notes vertically in comparator order. The first note stays put,
     * and each later note goes just below the previous one's new position. The gap used is the
     * smallest positive gap found between neighbours, or 0 if there is none.
     */
    fun verticalAlignHusen() {
        val canvas = canvasViews[getCurrentPage()]
        val husenViews: MutableList<Husen> = arrayListOf<Husen>()
        canvas.children.forEach {
            if (it is Husen) {
                husenViews.add(it)
            }
        }
        if (husenViews.size == 0) {
            return
        }

        val sorted = husenViews.sortedWith(VerticalAlignHusenComparator())

        // 付箋同士の最小の隙間を求める
        var minHeight: Int = 2000;
        (0..sorted.size - 2).forEach {
            val husen = sorted[it]
            // Example: notes at y 100 (h 50), 180 (h 60) and 300 (h 40) give gaps 30 and 60, so
            // the minimum gap is 30.
            var gap = (sorted[it + 1].y) - (sorted[it].y + husen.height)
            if (0 < gap && gap < minHeight) {
                minHeight = gap.toInt()
            }
        }

        if (minHeight < 0 || minHeight == 2000) {
            minHeight = 0
        }

        var lastY = sorted[0].y
        (1..sorted.size - 1).forEach {
            val husen = sorted[it]
            // Uses the accumulated target rather than each note's current y, since no animation
            // has run yet. Continuing the example: 100 + 50 + 30 = 180, then 180 + 60 + 30 = 270.
            lastY += sorted[it - 1].height + minHeight

            var pvhY = PropertyValuesHolder.ofFloat("y", husen.y, lastY)
            val animY = ObjectAnimator.ofPropertyValuesHolder(
                husen, pvhY
            ).setDuration(100)
            animY.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    SQLiteManager(this@MainActivity).updateHusen(husen)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            animY.start()
        }
    }

    /**
     * Routes each finished sub-screen by request code. Unknown codes are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FFUtil.getInstance().REQUEST_CODE_SIGNIN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Sign-in data is handled only with RESULT_OK and a non-null intent.
                FFUtil.getInstance().handleSignInResult(this@MainActivity, data, SignInResultHandler)
            }
        } else if (requestCode == REQUEST_CODE_MOVE) {
            if (resultCode == Activity.RESULT_OK) {
                // Defaults to -1 if the extra is missing.
                var newNoteId = data!!.getIntExtra(Config.IntentKey.NOTE_ID.name, -1)
                val context = this@MainActivity
                SQLiteManager(context).updateNote()
                if (data.getStringExtra(Config.IntentKey.MOVE_TYPE.name) == "photo") {
                    movePictureDAO.photoIds.forEach {
                        SQLiteManager(context).updatePictureNoteId(newNoteId, it)
                    }
                    // The page of the first moved item becomes the target note's last page, so
                    // pages must not be empty.
                    SQLiteManager(this).updateLastPage(movePictureDAO.pages[0], newNoteId)
                } else {
                    moveHusenDAO.serials.forEach {
                        SQLiteManager(this).updateHusen(newNoteId, it)
                    }
                    SQLiteManager(this).updateLastPage(moveHusenDAO.pages[0], newNoteId)
                }
                // Switching noteId before LOAD_NOTE makes the receiver load the target note.
                PropertyDirector.getInstance(this).noteId = newNoteId
                val intent = Intent()
                intent.action = Config.IntentKey.LOAD_NOTE.name
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
                Toast.makeText(this, R.string.contextmessage_move, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == REQUEST_CODE_INPUT_PASSCODE) {
            if (resultCode != Activity.RESULT_OK) {
                val intent = Intent()
                intent.action = Config.IntentKey.CLOSE_NOTE.name
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
                val noteListIntent = Intent(this, NoteActivity::class.java)
                // CLEAR_TOP | SINGLE_TOP reuses a note list already on the back stack instead of
                // stacking a new one.
                noteListIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(noteListIntent, REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE)
            }
        } else if (requestCode == REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadNote(data)
            } else {
                val noteListIntent = Intent(this, NoteActivity::class.java)
                noteListIntent.putExtra("noHomeButton", true)
                startActivityForResult(noteListIntent, REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE)
            }
        } else if (requestCode == REQUEST_CODE_NOTELIST) {
            if (resultCode == Activity.RESULT_OK) {
                loadNote(data)
            }
        } else if (requestCode == REQUEST_CODE_GETIMG) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    var photoUrl: Uri? = data.data
                    //カメラロールから遷移
                    if (photoUrl != null) {
                        val photoEditIntent = Intent(this, PhotoEditActivity::class.java)
                        // The Uri is passed as a string, with the page the photo will belong to.
                        photoEditIntent.putExtra("imagePath", photoUrl.toString())
                        photoEditIntent.putExtra("page", getCurrentPage())
                        startActivityForResult(photoEditIntent, REQUEST_CODE_EDITIMG)
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_EDITIMG) {
            if (resultCode == Activity.RESULT_OK) {
                val photoId = data!!.getIntExtra(Config.IntentKey.PHOTO_ID.name, -1)
                // PHOTO_ID defaults to -1. If the query finds no row, nothing is added.
                var daos = UserPhotoDAO.createDAOs(SQLiteManager(this).select(SQL.PHOTO_BY_PHOTO_ID, arrayOf(photoId)))
                if (daos.size > 0) {
                    val dao: UserPhotoDAO = daos[0]
                    val paintParts = PaintPartsView(this, dao)
                    // Uses pageControl.currentPage, not getCurrentPage, so the photo joins the
                    // page the control reports.
                    canvasViews[pageControl.currentPage].addView(paintParts)
                }
            }
        } else if (requestCode == Config.REQUEST_CODE.ALARM.rawValue) {
            // The keyboard is shown again whether or not an alarm was set.
            CommonUtil.showKeyboard(this)
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras fall back to 0. The values go to the EditHusenView being edited.
                val alarmTime = data!!.getLongExtra(Config.IntentKey.ALARM_TIME.name, 0)
                val repeatType = data.getIntExtra(Config.IntentKey.REPEAT_TYPE.name, 0)
                val alarmName = data.getStringExtra(Config.IntentKey.ALARM_NAME.name)
                editHusenView.setTimer(alarmTime, repeatType, alarmName)
            }
        } else {
            Log.d("no match request code", "MainActivity@NO MATCH REQUEST CODE")
        }
    }

    /**
     * Same drop handling as positionAdjustment, but for photos and their imageX/imageY. It clamps
     * the photo to the screen or, when send is true, moves it to a neighbouring page or asks to
     * delete it. completed runs after the animation, or at once when there is none, including when
     * a confirmation dialog is shown.
     */
    fun positionAdjustmentOfPaintParts(
        paintParts: PaintPartsView,
        send: Boolean,
        completed: () -> Unit
    ) {
        getCurrentPage()
        val husenPos = PointF(paintParts.imageX, paintParts.imageY)
        val context = this@MainActivity
        val propertyDir = PropertyDirector.getInstance(context)

        var animating: Boolean = false

        val screenSize = CommonUtil.getScreenSize(context)
        // With send, a photo more than half off the left edge is aimed at the centre of the
        // previous screen. Width 1080 and image width 400 give 340 - 1080 = -740.
        if (send && paintParts.imageX < -paintParts.imageWidth / 2) {
            husenPos.x = (screenSize.width - paintParts.imageWidth) / 2 - screenSize.width
            animating = true
        } else if (paintParts.imageX < 0) {
            husenPos.x = 0f
            animating = true
        }
        // The mirror case on the right: more than half off the right edge is aimed at 340 + 1080 =
        // 1420. Without send, the photo is clamped to width - imageWidth.
        if (send && paintParts.imageX > screenSize.width - paintParts.imageWidth / 2) {
            husenPos.x = (screenSize.width - paintParts.imageWidth) / 2 + screenSize.width
            animating = true
        } else if (paintParts.imageX > screenSize.width - (paintParts.imageWidth)) {
            husenPos.x = screenSize.width - (paintParts.imageWidth).toFloat()
            animating = true
        }
        // Without a subscription the ad banner's height is the top limit. With one, the limit is
        // 0.
        if (!BillingClientUtil(context).isSubscribed()) {
            if (paintParts.imageY < findViewById<AdView>(R.id.adView).layoutParams.height) {
                husenPos.y =
                    findViewById<AdView>(R.id.adView).layoutParams.height.toFloat()
                animating = true
            }
        } else {
            if (paintParts.imageY < 0) {
                husenPos.y = 0f
                animating = true
            }
        }
        if (paintParts.imageY > CommonUtil.getBgHeight(this) - paintParts.imageHeight) {
            husenPos.y = CommonUtil.getBgHeight(this) - paintParts.imageHeight.toFloat()
            // The bottom is clamped to the background height. With send, a photo whose lower edge
            // hangs more than 44 dp (40 + 4) below the background asks for deletion instead, and
            // the delete confirmation takes over.
            if (send && paintParts.imageY + paintParts.imageHeight - CommonUtil.dp2px(
                    context,
                    40
                ) > CommonUtil.getBgHeight(this) + CommonUtil.dp2px(
                    context,
                    4
                )
            ) {
                lastEditPaintPartsTarget = paintParts
                propertyDir.currentState = Config.HusenState.STATE_DELETING
                alert(getString(R.string.deleteHusenAlertMsg), null, PaintPartsDeleteConfirm(this, husenPos, propertyDir)).show()
                animating = false
            } else {
                animating = true
            }
        }

        if (animating) {
            var moveXPvh =
                PropertyValuesHolder.ofFloat("imageX", paintParts.imageX, husenPos.x)
            var moveYPvh =
                PropertyValuesHolder.ofFloat("imageY", paintParts.imageY, husenPos.y)
            ObjectAnimator.ofPropertyValuesHolder(
                paintParts, moveXPvh, moveYPvh
            ).also {
                it.duration = 100
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // Moves the photo to another page according to its final imageX. Below 0 it
                    // goes to the previous page (page 0 wraps to the last) and gains one width, so
                    // -740 becomes 340. Above the width it goes to the next page (the last wraps
                    // to 0) and loses one width.
                    override fun onAnimationEnd(animation: Animator?) {
                        val targetPage: Int
                        var targetCanvasView: CanvasView
                        if (paintParts.imageX < 0) {
                            val prevPage = getCurrentPage() - 1
                            targetPage = if (prevPage < 0) {
                                propertyDir.maxPage - 1
                            } else {
                                prevPage
                            }
                            targetCanvasView = canvasViews[targetPage]

                            (paintParts.parent as ViewGroup).removeView(paintParts)
                            targetCanvasView.addView(paintParts)

                            paintParts.imageX = paintParts.imageX + screenSize.width
                            paintParts.page = targetPage
                        } else if (paintParts.imageX > screenSize.width) {
                            val nextPage = getCurrentPage() + 1
                            targetPage = if (propertyDir.maxPage > nextPage) {
                                nextPage
                            } else {
                                0
                            }
                            targetCanvasView = canvasViews[targetPage]
                            (paintParts.parent as ViewGroup).removeView(paintParts)
                            targetCanvasView.addView(paintParts)
                            paintParts.imageX = paintParts.imageX - screenSize.width
                            paintParts.page = targetPage
                        }
                        completed()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }.start()
        } else {
            completed()
        }
    }

    /**
     * Handles a dropped Husen. It clamps the note within the screen, the ad or top limit and the
     * background bottom. When sendNextPage is true it may instead send the note to a neighbouring
     * page or start deletion. completed runs after the 100 ms animation, or at once when nothing
     * moves. When the note is deleted immediately without a dialog, completed is never called.
     */
    fun positionAdjustment(husen: Husen, husenHeight: Int, sendNextPage: Boolean, completed: () -> Unit) {
        getCurrentPage()
        val husenPos = PointF(husen.x, husen.y)
        val context = this@MainActivity
        val propertyDir = PropertyDirector.getInstance(context)

        var animating: Boolean = false

        val screenSize = CommonUtil.getScreenSize(context)
        // Uses integer arithmetic. Width 1080 and note width 300 give a threshold of -200, and the
        // target -300 - 390 = -690, which becomes 390 (centred) after a page shift.
        if (sendNextPage && husenPos.x < -(husen.width * 2 / 3)) {
            husenPos.x = -husen.width.toFloat() - (screenSize.width - husen.width) / 2
            animating = true
        } else if (husenPos.x < 0) {
            husenPos.x = 0f
            animating = true
        }
        // Right side: past 1080 - 100 = 980 the note is aimed at 1080 + 390 = 1470, which becomes
        // 390 on the next page.
        if (sendNextPage && (screenSize.width - husen.width / 3) < husenPos.x) {
            husenPos.x = ((screenSize.width) + (screenSize.width - husen.width) / 2).toFloat()
            animating = true
        } else if ((screenSize.width - husen.width) < husenPos.x) {
            husenPos.x = (screenSize.width - (husen.width).toFloat())
            animating = true
        }

        if (BillingClientUtil.getInstance(context).isSubscribed()) {
            if (husenPos.y < 0) {
                husenPos.y = 0f
                animating = true
            }
        } else {
            if (husenPos.y < findViewById<AdView>(R.id.adView).layoutParams.height) {
                husenPos.y =
                    findViewById<AdView>(R.id.adView).layoutParams.height.toFloat()
                animating = true
            }
        }
        // Vertical checks use husenHeight, not husen.height. The clamp lets the note overhang the
        // background bottom by 4 dp.
        if (husenPos.y + husenHeight > CommonUtil.getBgHeight(this)) {
            husenPos.y = CommonUtil.getBgHeight(this) - husenHeight + CommonUtil.dp2px(context, 4).toFloat()
            // Uses the note's y before clamping. Deletion needs its lower edge more than 44 dp
            // below the background.
            if (sendNextPage && husen.y + husenHeight - CommonUtil.dp2px(
                    context,
                    40
                ) > CommonUtil.getBgHeight(this) + CommonUtil.dp2px(
                    context,
                    4
                )
            ) {
                lastEditTarget = husen
                lastEditHusenPos = husenPos
                propertyDir.currentState = Config.HusenState.STATE_DELETING
                // With deleteAlert on, a dialog confirms the deletion and no animation runs. With
                // it off, the note is deleted, the state reset and the trash can closed right
                // away.
                if (PropertyDirector.getInstance(context).deleteAlert) {
                    alert(getString(R.string.deleteHusenAlertMsg), null, HusenDeleteConfirm(this, propertyDir)).show()
                    animating = false
                } else {
                    deleteHusen(lastEditTarget)
                    propertyDir.currentState = Config.HusenState.STATE_NORMAL
                    closeTrashCan()
                    return
                }
            } else {
                animating = true
            }
        }

        if (animating) {
            var moveXPvh =
                PropertyValuesHolder.ofFloat("x", husen.x, husenPos.x)
            var moveYPvh =
                PropertyValuesHolder.ofFloat("y", husen.y, husenPos.y)
            ObjectAnimator.ofPropertyValuesHolder(
                husen, moveXPvh, moveYPvh
            ).also {
                it.duration = 100
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        val targetPage: Int
                        var targetCanvasView: CanvasView
                        // The destination page is chosen from the target x, not the x after the
                        // animation. A negative target means the previous page, wrapping page 0 to
                        // the last.
                        if (husenPos.x < 0) {
                            val prevPage = getCurrentPage() - 1
                            targetPage = if (prevPage < 0) {
                                propertyDir.maxPage - 1
                            } else {
                                prevPage
                            }
                            targetCanvasView = canvasViews[targetPage]

                            (husen.parent as ViewGroup).removeView(husen)
                            targetCanvasView.addView(husen)

                            // Adding one width turns the off-screen target into a position on the
                            // new page, which is also written to husen.page.
                            husen.x = husen.x + screenSize.width
                            husen.page = targetPage
                        } else if (husenPos.x > screenSize.width) {
                            val nextPage = getCurrentPage() + 1
                            targetPage = if (propertyDir.maxPage > nextPage) {
                                nextPage
                            } else {
                                0
                            }
                            targetCanvasView = canvasViews[targetPage]
                            (husen.parent as ViewGroup).removeView(husen)
                            targetCanvasView.addView(husen)
                            husen.x = husen.x - screenSize.width
                            husen.page = targetPage
                        }
                        completed()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
            }.start()
        } else {
            completed()
        }
    }

    /**
     * A null note is ignored. The row is deleted by serial before the view is finalized and
     * detached, so the view must still have a parent. Afterwards lastEditTarget is cleared and the
     * page display is refreshed.
     */
    fun deleteHusen(husen: Husen?) {
        if (husen != null) {
            SQLiteManager(this).deleteHusen(husen.serial)
            (husen.parent as ViewGroup).also {
                husen.finalizeHusen()
                it.removeView(husen)
            }
            this.lastEditTarget = null
            updatePageControlDisplay()
        }
    }

    /**
     * Deletes the photo row, detaches the view and refreshes the page display. A null argument
     * does nothing, and lastEditPaintPartsTarget is left unchanged.
     */
    fun deletePhoto(paintParts: PaintPartsView?) {
        if (paintParts != null) {
            SQLiteManager(this).deletePhoto(paintParts)
            (paintParts.parent as ViewGroup).also {
                it.removeView(paintParts)
            }
            updatePageControlDisplay()
        }
    }

    /**
     * Slides the bottom layout to a y equal to the bottom view's height over 100 ms.
     * isOpeningTrashCan blocks repeated calls until the animation ends.
     */
    fun openTrashCan() {
        if (!isOpeningTrashCan) {
            isOpeningTrashCan = true
            val bottomLayout = findViewById<FrameLayout>(R.id.canvas_bottom_view_layout)
            val canvasBottomView = findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
            val destination = canvasBottomView.height.toFloat()
            val pvYHolder = PropertyValuesHolder.ofFloat("y", bottomLayout.y, destination)
            ObjectAnimator.ofPropertyValuesHolder(
                bottomLayout, pvYHolder
            ).apply {
                duration = 100
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        isOpeningTrashCan = false
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }.start()
        }
    }

    /**
     * Clears the flag at once and slides the bottom layout back to y 0 over 100 ms.
     */
    fun closeTrashCan() {
        isOpeningTrashCan = false
        val bottomLayout = findViewById<FrameLayout>(R.id.canvas_bottom_view_layout)
        val destination = 0f
        val pvYHolder = PropertyValuesHolder.ofFloat("y", bottomLayout.y, destination)
        ObjectAnimator.ofPropertyValuesHolder(
            bottomLayout, pvYHolder
        ).apply {
            duration = 100
        }.start()
    }

    fun hideKeyboard() {
        CommonUtil.hideKeyboard(currentFocus, this)
    }

    /**
     * Scans only the direct children of the canvas at pageControl.currentPage. Returns null when
     * no PaintPartsView has that photoId.
     */
    fun getPaintPartsViewByPhotoId(photoId: Int, fromSuperTopLayer: Boolean = false): PaintPartsView? {
        val page = pageControl.currentPage
        val canvasView = canvasViews[page]
        (0..(canvasView.childCount - 1)).forEach {
            if (canvasView.getChildAt(it) is PaintPartsView) {
                val view = (canvasView.getChildAt(it) as PaintPartsView)
                if (view.photoId == photoId) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * Unless fromSuperLayout is true, searches the current page's canvas first. It then falls back
     * to the direct children of super_top_layout and returns null when neither holds the serial.
     */
    fun getHusenBySerial(serial: Int, fromSuperLayout: Boolean = false): Husen? {
        if (!fromSuperLayout) {
            val page = pageControl.currentPage
            val canvasView = canvasViews[page]
            (0..(canvasView.childCount - 1)).forEach {
                if (canvasView.getChildAt(it) is Husen) {
                    val view = (canvasView.getChildAt(it) as Husen)
                    if (view.serial == serial) {
                        return view
                    }
                }
            }
        }

        val superLayout = findViewById<FrameLayout>(R.id.super_top_layout)
        (0..(superLayout.childCount - 1)).forEach {
            if (superLayout.getChildAt(it) is Husen) {
                val view = (superLayout.getChildAt(it) as Husen)
                if (view.serial == serial) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * Loads the note chosen by PropertyDirector.noteId. It clears Glide's memory cache, copies the
     * note's background and name, marks all pages unloaded, rebuilds the canvases, then broadcasts
     * CHANGE_BG and UPDATE_PAGE and refreshes the page display.
     */
    fun loadNote(intent: Intent? = null) {
        Glide.get(this).clearMemory()
        val noteId = PropertyDirector.getInstance(this).noteId
        val dao = SQLiteManager(this).getNoteWithNoteId(noteId)
        val propertyDirector = PropertyDirector.getInstance(this)
        propertyDirector.unloadedAllPage()
        propertyDirector.noteBgNo = dao.bg_no
        propertyDirector.noteBgType = dao.bg_type
        propertyDirector.noteBgFix = dao.bg_fix
        propertyDirector.currentNoteName = dao.name
        if (dao.secret == 0) {
            propertyDirector.displayedSecretNote = false
        } else {
            propertyDirector.displayedSecretNote = true
            // Only the launch path, with no intent, locks a secret note and asks for the passcode.
            // Notes opened from the note list with an intent stay unlocked here.
            if (intent == null) {
                propertyDirector.isLocked = true
                propertyDirector.needDisplayingPasscodeViewAtFirst = true
                val passcodeIntent = Intent()
                passcodeIntent.action = Config.IntentKey.DISP_SET_PASSWORD.name
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(passcodeIntent)
            }
        }

        // With an intent, "last_page" wins over the stored last page. With no intent, lastPage
        // keeps its current value.
        if (intent != null) {
            if (intent.getIntExtra("last_page", -1) != -1) {
                propertyDirector.lastPage = intent.getIntExtra("last_page", -1)
            } else {
                propertyDirector.lastPage = dao.last_page
            }
        }

        // Must run before initCanvasViews, which throws the old canvases away. With -1, every
        // page's notes are cleared and marked unloaded.
        unloadDataAround(-1)
        initCanvasViews()
        findViewById<CanvasBottomView>(R.id.canvas_bottom_view).update()
        val intentBg = Intent()
        intentBg.action = Config.IntentKey.CHANGE_BG.name
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intentBg)
        val pageIntent = Intent()
        // Clamps the start page to the last page. For example, lastPage 7 with maxPage 5 opens
        // page 4.
        val page = if ((propertyDirector.maxPage - 1) < propertyDirector.lastPage) {
            propertyDirector.maxPage - 1
        } else {
            propertyDirector.lastPage
        }
        pageIntent.putExtra("page", page)
        pageIntent.action = Config.IntentKey.UPDATE_PAGE.name
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(pageIntent)

        // The name toast needs an intent without option "noName", so the launch path never shows
        // it.
        if (intent != null && intent.getStringExtra("option") != "noName") {
            dispCurrentNoteName(propertyDirector.currentNoteName)
        }
        updatePageControlDisplay()
    }

    /**
     * The receiver handles the refresh. "init" is always true from this method.
     */
    fun updatePageControlDisplay() {
        val intent = Intent()
        intent.action = Config.UPDATE_PAGE_CONTROL_DISPLAY
        intent.putExtra("init", true)
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
    }

    fun dispCurrentNoteName(noteName: String) {
        Toast.makeText(this, noteName, Toast.LENGTH_LONG).show()
    }

    /**
     * Loads one page's items once. The page is wrapped a single step (-1 becomes maxPage - 1,
     * maxPage becomes 0), and pages already marked loaded are skipped.
     */
    fun loadDataAt(page: Int) {
        val propertyDir = PropertyDirector.getInstance(this)
        var checkPage = page
        if (checkPage < 0) {
            checkPage += propertyDir.maxPage
        } else if (propertyDir.maxPage <= checkPage) {
            checkPage -= propertyDir.maxPage
        }
        if (propertyDir.isLoadedAtPage(checkPage)) {
            return
        }
        var husenSerial = -1
        var photoId = -1
        val superLayout = findViewById<FrameLayout>(R.id.super_top_layout)
        // If an item sits at index 0 of super_top_layout, its serial or photoId is passed to
        // loadHusens. Otherwise both stay -1.
        if (superLayout.childCount > 0) {
            val child = superLayout.getChildAt(0)
            if (child is Husen) {
                husenSerial = child.serial
            } else if (child is PaintPartsView) {
                photoId = child.photoId
            }
        }
        canvasViews[checkPage].loadHusens(checkPage, husenSerial, photoId)
        propertyDir.loadedAtPage(checkPage)
    }

    /**
     * Adds the scroll's distance from the centre slot, rounded to whole pages, to
     * pageControl.currentPage. With width 1080, dx 600 gives (600 + 540) / 1080 = 1, dx 500 gives
     * 0, and dx -600 gives -1140 / 1080 = -1, since division truncates toward zero.
     */
    fun getCurrentPage(): Int {
        val screenWidth = CommonUtil.getScreenSize(this).width
        var page = pageControl.currentPage
        var canvasSc = findViewById<HorizontalScrollView>(R.id.canvasScrollView)
        val dx = (canvasSc.scrollX - (Config.SCROLL_VIEW_OFFSET_NUM) * screenWidth)
        if (dx > 0) {
            page = page + (dx + screenWidth / 2) / screenWidth
        } else if (dx < 0) {
            page = page + (dx - screenWidth / 2) / screenWidth
        }
        // Wrap-around: any page past the end becomes 0, and any negative page becomes the last
        // one.
        if ((PropertyDirector.getInstance(this).maxPage - 1) < page) {
            page = 0
        } else if (page < 0) {
            page = PropertyDirector.getInstance(this).maxPage - 1
        }

        return page
    }

    /**
     * The page after the current one, wrapping from the last page to 0.
     */
    fun getNextPage(): Int {
        var page = getCurrentPage()
        val maxPage = PropertyDirector.getInstance(this).maxPage
        page += 1
        if (page >= maxPage) {
            page = 0
        }
        return page
    }

    /**
     * The page before the current one, wrapping from 0 to the last page.
     */
    fun getPrevPage(): Int {
        var page = getCurrentPage()
        var maxPage = PropertyDirector.getInstance(this).maxPage
        page -= 1
        if (page < 0) {
            page = maxPage - 1
        }
        return page
    }

    /**
     * Removes the views only. The page's loaded flag in PropertyDirector is left unchanged.
     */
    fun unloadDataAt(page: Int) {
        canvasViews[page].deleteAllHusens()
    }

    /**
     * Keeps the page and its two wrapping neighbours, and clears and marks unloaded every other
     * page. Example: maxPage 5 and page 0 keep 4, 0 and 1 and clear 2 and 3. A negative page
     * clears every page instead.
     */
    fun unloadDataAround(page: Int) {
        val propertyDirector = PropertyDirector.getInstance(this);
        var beforePage = page - 1
        if (beforePage < 0) {
            beforePage = propertyDirector.maxPage - 1
        }
        val nextPage = if (propertyDirector.maxPage > page + 1) {
            page + 1
        } else {
            0
        }
        (0..propertyDirector.maxPage - 1).forEach {
            if (page < 0) {
                if (canvasViews.size <= it) {
                    // This return leaves unloadDataAround entirely, not just the loop, once
                    // maxPage exceeds the canvases that exist.
                    return
                }
                canvasViews[it].deleteAllHusens()
                propertyDirector.unloadedAtPage(it)
                return@forEach
            }
            if ((it != beforePage) && (it != page) && (it != nextPage)) {
                canvasViews[it].deleteAllHusens()
                propertyDirector.unloadedAtPage(it)
            }
        }
    }

}
