/*
 * Draws a row of page dots, one per memo page in groups of ten, plus a 1-based page number, lined
 * up under the husen list. Each constructor inflates the layout, sets margins from
 * PropertyDirector widths, registers a local broadcast receiver and builds the dots through
 * updateDisplay. Setting currentPage repaints the old and new dots, and scrolls the strip by one
 * group when the change crosses a ten-page boundary or wraps around. A broadcast rebuilds the dots
 * through resetDataDots, then marks each page that SQLiteManager has data for in the current note,
 * then restores the current-page dot. setImage indexes dots by page number, so updateDisplay must
 * have built a dot for every page it is given.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil

/**
 * Presents a PageControlView.
 * The view has dots, whose number corresponds to the memo page number.
 * And, the view has text display for current page number.
 */
class PageControlView : FrameLayout {
  /**
   * Setting currentPage first saves the old value in _prevPage, so _updateCurrentPageImage can
   * repaint both dots and choose a scroll direction; the repaint runs even when the value does not
   * change.
   */
  var currentPage: Int = 0
    set(value) {
      _prevPage = currentPage
      field = value
      _updateCurrentPageImage()
    }
  /**
   * Page shown before the latest currentPage change; -1 counts as no previous page when the
   * data-dot image is chosen.
   */
  var _prevPage: Int = 0
  /**
   * Zero-based page numbers known to hold saved data; resetDataDots empties it, the receiver fills
   * it without duplicates, and only _updateCurrentPageImage reads it.
   */
  var pages: MutableList<Int> = mutableListOf()

  /**
   * One ImageView per page, where the list index is the page number; updateDisplay clears and
   * refills it, so references kept across a rebuild point at removed views.
   */
  var dots: MutableList<ImageView> = mutableListOf()

  constructor(context: Context?) : super(context!!) {
    // align page text and page dots with the husen list
    val director = PropertyDirector.getInstance(this.context)
    val shadowWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
    // Example: screenWidth 1080, husenNum 8, shadow width 100 and note button width 80 give spare
    // 200 and left margin 100; with a display width of 1080 the right margin is 1080 - (800 + 100)
    // = 180.
    val spareWidth = director.screenWidth - director.husenNum * shadowWidth - resources.getDimensionPixelSize((R.dimen.NOTE_BTN_WIDTH))
    val leftMargin = spareWidth / 2
    val displayWidth = CommonUtil.getScreenSize(this.context).width
    val rightMargin = displayWidth - (director.husenNum * shadowWidth + leftMargin)
    // Inflating with attachToRoot true places pageText and pagedotScrollView inside this
    // FrameLayout, so findViewById finds them here and in later methods.
    LayoutInflater.from(this.context).inflate(R.layout.pagecontrol_layout, this, true)
    findViewById<TextView>(R.id.pageText).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, 0, 0)
      layoutParams = params
    }
    findViewById<HorizontalScrollView>(R.id.pagedotScrollView).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, rightMargin, 0)
      layoutParams = params
    }

    val intentFilter = IntentFilter()
    intentFilter.addAction(Config.UPDATE_PAGE_CONTROL_DISPLAY)
    // The receiver rebuilds the dots whenever "UPDATE_PAGE_CONTROL_DISPLAY" is sent locally, until
    // the view is detached.
    LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter)

    // Builds the dots right away, so dots holds maxPage entries before currentPage can be set.
    updateDisplay()
  }

  /**
   * Same setup as the one-argument constructor, used for inflation from XML attributes.
   */
  constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
    // align page text and page dots with the husen list
    val director = PropertyDirector.getInstance(this.context)
    val shadowWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
    val spareWidth = director.screenWidth - director.husenNum * shadowWidth - resources.getDimensionPixelSize((R.dimen.NOTE_BTN_WIDTH))
    val leftMargin = spareWidth / 2
    val displayWidth = CommonUtil.getScreenSize(this.context).width
    val rightMargin = displayWidth - (director.husenNum * shadowWidth + leftMargin)
    LayoutInflater.from(this.context).inflate(R.layout.pagecontrol_layout, this, true)
    findViewById<TextView>(R.id.pageText).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, 0, 0)
      layoutParams = params
    }
    findViewById<HorizontalScrollView>(R.id.pagedotScrollView).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, rightMargin, 0)
      layoutParams = params
    }

    val intentFilter = IntentFilter()
    intentFilter.addAction(Config.UPDATE_PAGE_CONTROL_DISPLAY)
    LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter)

    updateDisplay()
  }

  /**
   * Same setup again, with a default style attribute.
   */
  constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
    // align page text and page dots with the husen list
    val director = PropertyDirector.getInstance(this.context)
    val shadowWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
    val spareWidth = director.screenWidth - director.husenNum * shadowWidth - resources.getDimensionPixelSize((R.dimen.NOTE_BTN_WIDTH))
    val leftMargin = spareWidth / 2
    val displayWidth = CommonUtil.getScreenSize(this.context).width
    val rightMargin = displayWidth - (director.husenNum * shadowWidth + leftMargin)
    LayoutInflater.from(this.context).inflate(R.layout.pagecontrol_layout, this, true)
    findViewById<TextView>(R.id.pageText).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, 0, 0)
      layoutParams = params
    }
    findViewById<HorizontalScrollView>(R.id.pagedotScrollView).apply {
      val params = layoutParams as MarginLayoutParams
      params.setMargins(leftMargin, 0, rightMargin, 0)
      layoutParams = params
    }

    val intentFilter = IntentFilter()
    intentFilter.addAction(Config.UPDATE_PAGE_CONTROL_DISPLAY)
    LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter)

    updateDisplay()
  }

  fun initPageControlScrollPosition() {
    // One ten-page group spans about shadow width times (husenNum - 1), the same distance used
    // when swiping, so this scrolls to the group that holds currentPage; e.g. shadow 100, husenNum
    // 8 and currentPage 23 give 700 * 2 = 1400 pixels.
    val width = (context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) * (PropertyDirector.getInstance(context).husenNum - 1)) * Math.floor(currentPage / 10.0).toInt()
    findViewById<HorizontalScrollView>(R.id.pagedotScrollView).run {
      scrollTo(width, 0)
    }
  }

  fun resetDataDots(init: Boolean) {
    if (init) {
      // The scroll is placed at the first global layout after the rebuild, because before layout
      // the strip has no width to scroll through; the listener then removes itself, so later
      // layouts leave the scroll alone.
      findViewById<HorizontalScrollView>(R.id.pagedotScrollView).viewTreeObserver.addOnGlobalLayoutListener(
        object: ViewTreeObserver.OnGlobalLayoutListener {
          override fun onGlobalLayout() {
            initPageControlScrollPosition()
            findViewById<HorizontalScrollView>(R.id.pagedotScrollView).viewTreeObserver.removeOnGlobalLayoutListener(this)
          }
        }
      )
    }

    updateDisplay()
    // After this, every dot, the current one included, shows as a normal dot and pages is empty;
    // the receiver then marks the pages with data and calls _updateCurrentPageImage to restore the
    // current dot.
    pages = mutableListOf()
    for (i in 0..(PropertyDirector.getInstance(context).maxPage) - 1) {
      setImage(R.drawable.pagecontrol_normaldot, i)
    }
  }

  fun setImage(imageID: Int, page: Int) {
    // page must lie in 0 until dots.size, which updateDisplay makes 0 until maxPage.
    dots[page].setImageResource(imageID)
  }

  internal fun _updateCurrentPageImage() {
    // update prev/current page image
    if (_prevPage != -1 && pages.indexOf(_prevPage) != -1) {
      setImage(R.drawable.pagecontrol_datadot, _prevPage)
    } else {
      setImage(R.drawable.pagecontrol_normaldot, _prevPage)
    }
    if (pages.indexOf(currentPage) != -1) {
      setImage(R.drawable.pagecontrol_currentpagedatadot, currentPage)
    } else {
      setImage(R.drawable.pagecontrol_currentpagedot, currentPage)
    }

    //update page number text
    findViewById<TextView>(R.id.pageText).run {
      text = (currentPage + 1).toString()
      // With ten pages or fewer, all dots fit in one group, so the number is hidden but still
      // takes its space, since the visibility is INVISIBLE.
      if (PropertyDirector.getInstance(context).maxPage > 10) {
        visibility = View.VISIBLE
      } else {
        visibility = View.INVISIBLE
      }
    }

    // update page control scroll view for page swipe
    findViewById<HorizontalScrollView>(R.id.pagedotScrollView).run {
      // distance is the width of one group. Moving forward across a group start (9 to 10) scrolls
      // one group right, and moving back (10 to 9) scrolls one group left. Wrapping from 0 to the
      // last page scrolls right by whole groups, e.g. last page 22 gives 2, and wrapping from the
      // last page to 0 returns to the start. Other moves do not scroll.
      val distance = context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) * (PropertyDirector.getInstance(context).husenNum - 1)
      if (currentPage % 10 == 0 && _prevPage + 1 == currentPage) {
        smoothScrollBy(distance, 0)
      } else if (_prevPage % 10 == 0 && currentPage + 1 == _prevPage) {
        smoothScrollBy(- distance, 0)
      } else if (_prevPage == 0 && currentPage  == (PropertyDirector.getInstance(context).maxPage) - 1) {
        smoothScrollBy(distance * (currentPage / 10), 0)
      } else if (_prevPage == (PropertyDirector.getInstance(context).maxPage) - 1 && currentPage  == 0) {
        smoothScrollTo(0, 0)
      }
    }
  }

  fun updateDisplay() {
    val maxPage = PropertyDirector.getInstance(context).maxPage
    val layout = findViewById<LinearLayout>(R.id.pagedotLayout)
    layout.removeAllViews()
    dots.clear()

    // create parameters of layout
    val husenShadowWidth = context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
    val husenNum = PropertyDirector.getInstance(context).husenNum
    val dotSize = resources.getDimensionPixelSize(R.dimen.PAGECONTROL_DOT_SIZE)
    // Ten dots and nine gaps fill (husenNum - 2) shadow widths; e.g. husenNum 8, shadow 100 and
    // dot 20 give (600 - 200) / 9 = 44 pixels, with the remainder dropped.
    val dotSpace = ((husenNum - 2) * husenShadowWidth - dotSize * 10) / (10 - 1)

    // add space, dots
    for (i in 0..maxPage - 1) {
      // Each group opens with one shadow-width space, so a group spans about (husenNum - 1) shadow
      // widths, which matches the scroll distances.
      if (i % 10 == 0) {
        val groupSpace = Space(context).apply {
          layoutParams = FrameLayout.LayoutParams(husenShadowWidth, dotSize)
        }
        layout.addView(groupSpace)
        // Only the last, partial group gets this centering space: with maxPage 23, husenNum 8,
        // shadow 100, dot 20 and gap 44, three dots take 20 + 64 * 2 = 148 pixels, leaving (600 -
        // 148) / 2 = 226 on each side.
        if (maxPage - i < 10) {
          val space = Space(context)
          val width = ((husenNum - 2) * husenShadowWidth - (dotSize + dotSpace) * ((maxPage % 10) - 1) - dotSize) / 2
          space.apply {
            layoutParams = FrameLayout.LayoutParams(width, dotSize)
          }
          layout.addView(space)
        }
      }
      val imageView = ImageView(context)
      dots.add(i, imageView)

      // Data here comes from dataExistPages, while later repaints use pages; a page beyond the
      // array's size counts as having no data.
      if (i == currentPage && i < dataExistPages.size && dataExistPages[i]) {
        imageView.setImageResource(R.drawable.pagecontrol_currentpagedatadot)
      } else if (i == currentPage) {
        imageView.setImageResource(R.drawable.pagecontrol_currentpagedot)
      } else if (i < dataExistPages.size && dataExistPages[i]) {
        imageView.setImageResource(R.drawable.pagecontrol_datadot)
      } else {
        imageView.setImageResource(R.drawable.pagecontrol_normaldot)
      }
      imageView.apply {
        layoutParams = ViewGroup.LayoutParams(dotSize, dotSize)
      }
      layout.addView(imageView)

      // No gap follows the tenth dot of a group or the last dot overall; the next group space or
      // the trailing space takes its place.
      if ((i + 1) % 10 != 0 && i != maxPage - 1) {
        val space = Space(context)
        space.apply {
          layoutParams = FrameLayout.LayoutParams(dotSpace, dotSize)
        }
        layout.addView(space)
      }
    }
    // The trailing space matches the leading group space, plus the centering width when the last
    // group is partial, so the last group can scroll into the same position as full ones.
    val last = Space(context)
    if (maxPage % 10 == 0) {
      last.apply {
        layoutParams = FrameLayout.LayoutParams(husenShadowWidth, dotSize)
      }
    } else {
      val width = ((husenNum - 2) * husenShadowWidth - (dotSize + dotSpace) * ((maxPage % 10) - 1) - dotSize) / 2
      last.apply {
        layoutParams = FrameLayout.LayoutParams(husenShadowWidth + width, dotSize)
      }
    }
    layout.addView(last)
  }

  /**
   * A receiver for local broadcast events sent from the other components.
   */
  private val receiver: BroadcastReceiver = object: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == Config.UPDATE_PAGE_CONTROL_DISPLAY) {
        // The "init" extra, false by default, decides whether the scroll moves to the current
        // group after the rebuild.
        resetDataDots(intent.getBooleanExtra("init", false))
        for (pageData in SQLiteManager(context).getHusenPageDatasWithNoteId(PropertyDirector.getInstance(context).noteId)) {
          // Page values come back as Long and are narrowed to Int; each must be below maxPage for
          // setImage.
          val page = (pageData["page"] as Long).toInt()
          if (pages.indexOf(page) == -1) {
            pages.add(page)
            setImage(R.drawable.pagecontrol_datadot, page)
          }
        }
        // Repaints the current dot, which resetDataDots had set to normal, and the previous one.
        _updateCurrentPageImage()
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The constructor registered the receiver; after a detach it is registered again, once.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(Config.UPDATE_PAGE_CONTROL_DISPLAY))
  }

  override fun onDetachedFromWindow() {
    // Otherwise the app-wide manager keeps this view, and its screen, alive.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    super.onDetachedFromWindow()
  }

  /**
   * Per-page flags indexed by page number, read only when updateDisplay builds the dots; assign
   * the array before a rebuild for it to take effect.
   */
  var dataExistPages: Array<Boolean> = arrayOf()
}
