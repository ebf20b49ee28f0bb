/*
 * A full-screen menu overlay whose bottom bar is built from menu rows read from SQLite, with
 * English button images swapped in outside the Japanese locale. Every button tap sends a
 * synchronous local broadcast whose action is the name of a Config.IntentKey value, then removes
 * the overlay from its parent, so the receivers of that broadcast carry out the actual work. A
 * touch that ends anywhere else on the overlay also removes it. The view must be attached to a
 * ViewGroup before close runs, because close casts parent to ViewGroup.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserMenuDAO
import jp.velrilio.quickmemo.util.CommonUtil

import kotlinx.android.synthetic.main.canvasmenuview_layout.view.*

class CanvasMenuView(context: Context) : LinearLayout(context), View.OnTouchListener {

    init {
        // Registered before inflation, so onTouch handles every touch that reaches the overlay
        // itself.
        setOnTouchListener(this)

        LayoutInflater.from(context).inflate(R.layout.canvasmenuview_layout, this, true)

        // The bar height is MENU_HEIGHT, plus SAFEAREA_MARGIN when CommonUtil.needSafeArea()
        // reports true.
        val layoutParams = canvasMenuBottomLayout.layoutParams
        layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)
        if (CommonUtil.needSafeArea()) {
            layoutParams.height += context.resources.getDimensionPixelSize(R.dimen.SAFEAREA_MARGIN)
        }
        canvasMenuBottomLayout.layoutParams = layoutParams

        val pd = PropertyDirector.getInstance(context)
        noteNameText.text = pd.currentNoteName

        buildUI()
    }

    // Binds the four fixed buttons first, then fills one numbered slot per menu row. Only slots
    // named by a row are made visible here; other slots keep the visibility the layout gives them.
    fun buildUI() {
        val pd = PropertyDirector.getInstance(context)
        val menuList = UserMenuDAO.createDAOs(SQLiteManager(context).select(SQL.SELECT_MENU))

        // English button images outside the Japanese locale
        if (!pd.isLangJapanese) {
            settingBtn.setImageResource(R.mipmap.settingbtn_en)
            helpBtn.setImageResource(R.mipmap.helpbtn_en)
            inquiryBtn.setImageResource(R.mipmap.inquirybtn_en)
        }

        settingBtn.setOnClickListener {
            dispSetting()
        }
        helpBtn.setOnClickListener {
            dispHelp()
        }
        newsBtn.setOnClickListener {
            dispInfo()
        }
        inquiryBtn.setOnClickListener {
            dispInquiry()
        }

        for (menu in menuList) {
            val resources = context.resources
            // Slots are found by resource name, e.g. a menu_index of 3 resolves R.id.menuButton3.
            val buttonId = resources.getIdentifier("menuButton${menu.menu_index}", "id", context.packageName)
            var drawName: String = menu.imageName
            if (!pd.isLangJapanese) {
                // The image name gains an English suffix, e.g. an imageName of foo looks up mipmap
                // foo_en.
                drawName += "_en"
            }
            val drawId = resources.getIdentifier(drawName, "mipmap", context.packageName)

            val button = findViewById<ImageButton>(buttonId)
            button.setImageResource(drawId)
            button.visibility = View.VISIBLE
            // Each listener captures its own row's name and dispatches it through invokeFunc.
            button.setOnClickListener {
                invokeFunc(menu.name)
            }
        }
    }

    // Matching ignores case, so "Backup" and "BACKUP" both run backup(); a name not listed does
    // nothing and leaves the menu open.
    fun invokeFunc(funcName: String) {
        when (funcName.toLowerCase()) {
            "backup" -> backup()
            "selectbg" -> selectBg()
            "restore" -> restore()
            "export" -> export()
            "selecthusen" -> selectHusen()
            "plstrash" -> plsTrash()
        }
    }

    // sendBroadcastSync runs the registered receivers before it returns, so they act while the
    // menu is still attached; close runs after that, as in every action method below.
    fun dispHelp() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_HELP.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun dispInfo() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_INFO.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun dispInquiry() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_INQUIRY.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun backup() {
        val intent = Intent()
        intent.action = Config.IntentKey.BACKUP.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun restore() {
        val intent = Intent()
        intent.action = Config.IntentKey.RESTORE.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun selectBg() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_BGSELECT.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun selectHusen() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_HUSENSELECT.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun plsTrash() {
        val intent = Intent()
        intent.action = Config.IntentKey.PLS_DELETE.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun export() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_EXPORT.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    fun dispSetting() {
        val intent = Intent()
        intent.action = Config.IntentKey.DISP_SETTING.name
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        close()
    }

    // Returns true for every event, so touches on the overlay never reach the views beneath it.
    // Only ACTION_UP closes the menu, so a tap closes it when the finger lifts; a null event
    // compares unequal and is only consumed.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            close()
        }
        return true
    }

    fun close() {
        (parent as ViewGroup).removeView(this)
    }

}
