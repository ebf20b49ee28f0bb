/*
 * Presents the help sections to an ExpandableListView. Each UsageSectionDAO is a group headed by
 * its sectionTitle, and each of its rows is a child showing a title and an icon picked from the
 * advanced flag. It reads the list it was given by reference, so the positions it renders match
 * the ones UsageActivity uses to find a tapped row. Row views are reused through convertView and
 * rebound on every call.
 */
package jp.velrilio.quickmemo.view.setting.explain

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.UsageRowDAO
import jp.velrilio.quickmemo.data.UsageSectionDAO

class UsageListAdapter : BaseExpandableListAdapter {

    val context: Context
    val usageInfo: MutableList<UsageSectionDAO>
    val layoutInflater: LayoutInflater

    constructor(context: Context, usageInfo: MutableList<UsageSectionDAO>) {
        this.context = context
        this.usageInfo = usageInfo
        // The inflater is taken from the passed context, so views inflate with that context's
        // theme.
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getGroupCount(): Int {
        return usageInfo.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // An out-of-range group position throws from the list lookup rather than giving 0.
        return usageInfo[groupPosition].rows.size
    }

    override fun getGroup(groupPosition: Int): UsageSectionDAO {
        return usageInfo[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): UsageRowDAO {
        return usageInfo[groupPosition].rows[childPosition]
    }

    /**
     * Every id is 0 and hasStableIds is false, so the list can tell items apart only by position.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused as is; only its title text is rebound.
        val view = convertView ?: layoutInflater.inflate(R.layout.usage_section_layout, parent, false)
        view.findViewById<TextView>(R.id.sectionText).text = usageInfo[groupPosition].sectionTitle
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.usage_list_layout, parent, false)
        view.findViewById<TextView>(R.id.usageTitleText).text = usageInfo[groupPosition].rows[childPosition].title

        // Both branches set the icon, so a recycled view never keeps the previous row's icon.
        if (usageInfo[groupPosition].rows[childPosition].advanced) {
            view.findViewById<ImageView>(R.id.helpIcon).setImageResource(R.mipmap.help_advanced)
        } else {
            view.findViewById<ImageView>(R.id.helpIcon).setImageResource(R.mipmap.help_basic)
        }

        return view
    }

    /**
     * Children must be selectable for the activity's child-click listener to receive taps.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
