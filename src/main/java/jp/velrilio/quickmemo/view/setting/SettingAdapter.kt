/*
 * Backs an expandable settings list whose groups are section titles (string resources from
 * sectionData) and whose children are SettingDAO rows read from listData as [group][child]. Each
 * row's titleRes picks a plain, switch or segmented layout. Switch rows read and write boolean
 * settings on the PropertyDirector instance. The date-display row becomes a three-button segmented
 * control whose buttons are kept in the toggle fields. setSelectedSegment needs those fields, so
 * it can only run after getChildView has bound that row; a changed choice is stored and then
 * announced with a synchronous local broadcast.
 */
package jp.velrilio.quickmemo.view.setting

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SettingDAO
import jp.velrilio.quickmemo.util.CommonUtil

/**
 * 設定画面のリストのAdapter
 */
class SettingAdapter(
        val context: Context,
        val listData: List<List<SettingDAO>>,
        val sectionData: List<Int>
        ) : BaseExpandableListAdapter() {

    /**
     * rawVal is what getChildType returns, so the values must stay 0, 1 and 2 to fit the three
     * view types the list recycles separately.
     */
    enum class ViewType(val rawVal: Int) {
        TYPE_NORMAL(0),
        TYPE_SWITCH(1),
        TYPE_SEGMENTED(2)
    }

    val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * These fields are assigned only when the date row is bound; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedItem: String
    lateinit var toggle0: Button
    lateinit var toggle1: Button
    lateinit var toggle2: Button

    /**
     * This mapping must match the layout choice and the switch title list in getChildView, e.g.
     * settingRowDispDate gives 2, which inflates setting_segmented_layout.
     */
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        return when (this.getChild(groupPosition, childPosition).titleRes) {
            R.string.settingRowDeleteAlert -> ViewType.TYPE_SWITCH.rawVal
            R.string.settingRowDispDate -> ViewType.TYPE_SEGMENTED.rawVal
            R.string.settingRowDispNews -> ViewType.TYPE_SWITCH.rawVal
            R.string.settingRowEdgePaging -> ViewType.TYPE_SWITCH.rawVal
            R.string.twittercount -> ViewType.TYPE_SWITCH.rawVal
            else -> ViewType.TYPE_NORMAL.rawVal
        }
    }

    override fun getChildTypeCount(): Int {
        // The list keeps one recycle pool per type, so this count must cover every rawVal
        // getChildType can return (0 to 2).
        return 3  // normal, switch, segmented
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return this.listData[groupPosition].size
    }

    /**
     * Every child and group id is 0, and hasStableIds reports false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SettingDAO {
        return this.listData[groupPosition][childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getGroupCount(): Int {
        return this.listData.size
    }

    /**
     * getGroupCount is based on listData, so sectionData needs at least as many entries as
     * listData has groups.
     */
    override fun getGroup(groupPosition: Int): String {
        return this.context.getString(this.sectionData[groupPosition])
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?): View {

        val rV: View

        // A recycled group view already has the group layout, so only its text is refreshed.
        if (convertView == null) {
            rV = this.layoutInflater.inflate(R.layout.setting_group_layout, parent, false)
        } else {
            rV = convertView
        }

        val groupText:TextView = rV.findViewById<TextView>(R.id.groupText)

        groupText.text = this.context.getString(sectionData[groupPosition])

        return rV
    }

    override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?): View {

        val rV: View

        // convertView comes from the pool of the same child type, so a reused view already has the
        // layout this row needs.
        if (convertView == null) {
            when (this.getChildType(groupPosition, childPosition)) {
                ViewType.TYPE_NORMAL.rawVal ->
                    rV = this.layoutInflater.inflate(R.layout.setting_layout, parent, false)
                ViewType.TYPE_SWITCH.rawVal ->
                    rV = this.layoutInflater.inflate(R.layout.setting_switch_layout, parent, false)
                ViewType.TYPE_SEGMENTED.rawVal ->
                    rV = this.layoutInflater.inflate(R.layout.setting_segmented_layout, parent, false)
                else ->
                    rV = this.layoutInflater.inflate(R.layout.setting_layout, parent, false)
            }
        }
        else {
            rV = convertView
        }

        val settingIcon = rV.findViewById<ImageView>(R.id.settingIcon)
        // An iconRes of 0 or less means no icon; the width is set to 0 so the image takes no
        // space, otherwise to 30 dp converted to pixels.
        if (this.listData[groupPosition][childPosition].iconRes > 0) {
            settingIcon.setImageResource(this.listData[groupPosition][childPosition].iconRes)
            settingIcon.layoutParams.width = CommonUtil.dp2px(this.context, 30)
        } else {
            settingIcon.setImageBitmap(null)
            settingIcon.layoutParams.width = 0
        }

        val settingText = rV.findViewById<TextView>(R.id.settingText)
        settingText.text = this.context.getString(this.listData[groupPosition][childPosition].titleRes)

        when (this.listData[groupPosition][childPosition].titleRes) {
            R.string.settingRowDeleteAlert, R.string.settingRowDispNews, R.string.settingRowEdgePaging, R.string.twittercount -> {
                val settingSwitch = rV.findViewById<Switch>(R.id.settingSwitch)
                // The listener is replaced before setChecked so that a recycled switch does not
                // fire the previous row's listener. If setChecked changes the state, this row's
                // listener writes back the value just read.
                settingSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        // groupPosition and childPosition are captured from this bind, so the
                        // listener writes the setting of the row the view now shows.
                        setSwitch(isChecked, listData[groupPosition][childPosition].titleRes)
                    }
                })
                // 現在の設定値としてスイッチを設定
                when (this.listData[groupPosition][childPosition].titleRes) {
                    R.string.settingRowDeleteAlert -> settingSwitch.setChecked(PropertyDirector.getInstance(context).deleteAlert)
                    R.string.settingRowDispNews -> settingSwitch.setChecked(PropertyDirector.getInstance(context).dispNews)
                    R.string.settingRowEdgePaging -> settingSwitch.setChecked(PropertyDirector.getInstance(context).tapPaging)
                    R.string.twittercount -> settingSwitch.setChecked(PropertyDirector.getInstance(context).isCountForTwitter)
                }
            }
            R.string.settingRowDispDate -> {
                // Each bind of the date row overwrites the toggle fields, so they always refer to
                // the most recently bound segmented view.
                toggle0 = rV.findViewById<Button>(R.id.toggle0)
                toggle0.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        setSelectedSegment(PropertyDirector.DISP_DATE_TYPE.NONE)
                    }
                })
                toggle1 = rV.findViewById<Button>(R.id.toggle1)
                toggle1.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        setSelectedSegment(PropertyDirector.DISP_DATE_TYPE.NEWDATE)
                    }
                })
                toggle2 = rV.findViewById<Button>(R.id.toggle2)
                toggle2.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        setSelectedSegment(PropertyDirector.DISP_DATE_TYPE.UPDATE)
                    }
                })

                // 現在の設定値としてボタンを設定
                setSelectedSegment(PropertyDirector.DISP_DATE_TYPE.fromInt(PropertyDirector.getInstance(context).dispDateType))
            }
        }

        return rV
    }

    /**
     * type is the row's title resource id; ids not listed here are ignored.
     */
    fun setSwitch(on: Boolean, type: Int) {
        when (type) {
            R.string.settingRowDeleteAlert -> PropertyDirector.getInstance(context).deleteAlert = on
            R.string.settingRowDispNews -> PropertyDirector.getInstance(context).dispNews = on
            R.string.settingRowEdgePaging -> PropertyDirector.getInstance(context).tapPaging = on
            R.string.twittercount -> PropertyDirector.getInstance(context).isCountForTwitter = on
        }
    }

    /**
     * Only a real change is saved and broadcast. Picking NEWDATE while NEWDATE is stored only
     * restyles the buttons.
     */
    fun setSelectedSegment(dispDateType: PropertyDirector.DISP_DATE_TYPE) {
        if (PropertyDirector.getInstance(context).dispDateType != dispDateType.rawValue) {
            PropertyDirector.getInstance(context).dispDateType = dispDateType.rawValue
            val intent = Intent()
            intent.action = Config.IntentKey.UPDATE_DISP_DATE_TYPE.name
            // sendBroadcastSync runs the matching local receivers before it returns, so they see
            // the new value at once.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        }
        // The when covers each DISP_DATE_TYPE constant, so targetButton always gets a value.
        val targetButton: Button = when (dispDateType) {
            PropertyDirector.DISP_DATE_TYPE.NONE -> toggle0
            PropertyDirector.DISP_DATE_TYPE.NEWDATE -> toggle1
            PropertyDirector.DISP_DATE_TYPE.UPDATE -> toggle2
        }
        // The chosen button is disabled so tapping it again does nothing, and the others are
        // re-enabled. selectedItem keeps the chosen button's text.
        for (button in listOf(toggle0, toggle1, toggle2)) {
            if (button == targetButton) {
                selectedItem = targetButton.text.toString()
                targetButton.isSelected = true
                targetButton.isEnabled = false
                targetButton.setTextColor(context.getColor(R.color.TOGGLE_SELECTED_ON))
            } else {
                button.isSelected = false
                button.isEnabled = true
                button.setTextColor(context.getColor(R.color.TOGGLE_SELECTED_OFF))
            }
        }
    }

    /**
     * Every row reports itself as selectable.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
