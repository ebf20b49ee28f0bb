/*
 * A vertical font color picker that shows a fixed palette of swatches and, after a toggle, a color
 * bar image, and reports the touched color to the rest of the app. Each constructor inflates the
 * layout, sizes the background to hold one row per palette entry, paints the swatches and installs
 * a touch listener. The listener maps the touch's y position either to a palette index or to a
 * pixel of the color bar bitmap, depending on which toggle button is visible. It then broadcasts
 * the color synchronously and moves a preview bubble next to the finger. Lifting or cancelling the
 * touch hides the preview.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.util.CommonUtil

import kotlinx.android.synthetic.main.edit_fontcolormenu_view.view.*

class EditFontColorMenuView : FrameLayout {

	// Palette of ARGB values, one swatch per entry. Its size sets both the background height and
	// the touchable band, and swatch views are looked up by index as fontColor0 upward, so the
	// layout needs one such id per entry.
	var colors: LongArray = longArrayOf(
			0xFF5B5B5B,
			0xFFED125A,
			0xFF236BAE,
			0xFF5B456F,
			0xFFDE600D,
			0xFF523100,
			0xFF000001
	)


	// Used when the view is created in code; a null context makes the !! throw. The two
	// constructors below repeat this same setup, so any change here has to be made in all three.
	constructor(context: Context?): super(context!!) {

		val inflater = LayoutInflater.from(this.context)
		inflater.inflate(R.layout.edit_fontcolormenu_view, this)

		val colorBgWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
		// Height is one FONT_COLOR_HEIGHT row per color plus padding above and below; for example,
		// 7 rows of 40 px with 10 px padding gives 300 px.
		val colorBgHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT) * colors.size + resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING) * 2
		editFontColorBg.layoutParams = FrameLayout.LayoutParams(colorBgWidth, colorBgHeight)

		val width = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
		val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)


		for (i in colors.indices) {
			// toInt keeps the low 32 bits, which is the ARGB int that setBackgroundColor expects.
			findViewById<View>(this.context.resources.getIdentifier("fontColor" + i, "id", this.context.packageName)).setBackgroundColor(colors[i].toInt())
		}

		// The preview stays hidden until a touch lands on a color.
		valueView.visibility = View.INVISIBLE

		// Switches to color bar mode; the touch listener checks colorbarbutton's visibility to
		// know which mode is active.
		colorbarbutton.setOnClickListener {
			colorbarbutton.visibility = View.INVISIBLE
			colorbarBackbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.VISIBLE
		}

		// Returns to palette mode.
		colorbarBackbutton.setOnClickListener {
			colorbarBackbutton.visibility = View.INVISIBLE
			colorbarbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.INVISIBLE
		}

		////////////////
		// カラーバー
		val bitmap = BitmapFactory.decodeResource(this.context.resources, R.mipmap.colorbar)
		val cbWidth = bitmap.width
		val cbHeight = bitmap.height

		// The color bar bitmap decoded above is captured by this listener and sampled on each
		// touch while in color bar mode.
		setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View?, event: MotionEvent?): Boolean {
				var fontColor: Long = 0
				val touchX = event!!.x
				val touchY = event.y

				// Padding and row height are reread from resources on every event. They define the
				// band from paddingTop to paddingTop + h * colors.size that counts as a hit.
				val paddingTop = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
				val h = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						// A gesture only starts to the right of the background's x position and
						// inside the vertical band.
						if (edit_fontcolor_bg.x < touchX && paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								// With 10 px padding and 40 px rows, a touch at y = 95 gives (95 -
								// 10) / 40 = 2.125, which truncates to 2, so colors[2] is used.
								val index = ((touchY - paddingTop) / h).toInt()
								// Guards the bottom edge of the last row so the index never runs
								// past the end of the palette.
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								// Samples the bitmap at column 0 and at the touch offset below the
								// padding, keeps only the RGB bits, then adds 0xFF000000. Because
								// the masked value is below 0x1000000, the sum is simply that
								// color with full alpha.
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							// The preview sits 20 dp above the finger; setPreviewColor clamps it
							// at the top.
							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							// Returning false on DOWN hands the event to the view's own
							// onTouchEvent instead of consuming it here.
							return false
						}
					}

					MotionEvent.ACTION_MOVE -> {
						// Unlike DOWN, a move has no x test, so dragging sideways keeps picking
						// colors as long as y stays inside the band.
						if (paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							// 値表示
							valueView.visibility = View.VISIBLE

							// Same row arithmetic as on DOWN; it is computed before the mode check
							// but used only in palette mode.
							val index = ((touchY - paddingTop) / h).toInt()

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								// Same RGB-plus-opaque-alpha sampling as on DOWN.
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							// Moves outside the band are reported as unhandled and leave the
							// preview where it was.
							return false
						}
					}

					// Ending the gesture only hides the preview; no color is broadcast on release.
					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						valueView.visibility = View.INVISIBLE
					}
				}
				// Every action not rejected above, including UP and CANCEL, is consumed.
				return true
			}
		})
	}

	// Used when the view is inflated from XML; performs the same setup as the one-argument
	// constructor.
	constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs) {

		val inflater = LayoutInflater.from(this.context)
		inflater.inflate(R.layout.edit_fontcolormenu_view, this)

		val colorBgWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
		val colorBgHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT) * colors.size + resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING) * 2
		editFontColorBg.layoutParams = FrameLayout.LayoutParams(colorBgWidth, colorBgHeight)

		val width = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
		val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

		for (i in colors.indices) {
			findViewById<View>(this.context.resources.getIdentifier("fontColor" + i, "id", this.context.packageName)).setBackgroundColor(colors[i].toInt())
		}

		valueView.visibility = View.INVISIBLE

		colorbarbutton.setOnClickListener {
			colorbarbutton.visibility = View.INVISIBLE
			colorbarBackbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.VISIBLE
		}

		colorbarBackbutton.setOnClickListener {
			colorbarBackbutton.visibility = View.INVISIBLE
			colorbarbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.INVISIBLE
		}

		////////////////
		// カラーバー
		val bitmap = BitmapFactory.decodeResource(this.context.resources, R.mipmap.colorbar)
		val cbWidth = bitmap.width
		val cbHeight = bitmap.height

		setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View?, event: MotionEvent?): Boolean {
				var fontColor: Long = 0
				val touchX = event!!.x
				val touchY = event.y

				val paddingTop = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
				val h = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						if (edit_fontcolor_bg.x < touchX && paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								val index = ((touchY - paddingTop) / h).toInt()
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							return false
						}
					}

					MotionEvent.ACTION_MOVE -> {
						if (paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							// 値表示
							valueView.visibility = View.VISIBLE

							val index = ((touchY - paddingTop) / h).toInt()

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							return false
						}
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						valueView.visibility = View.INVISIBLE
					}
				}
				return true
			}
		})
	}

	// Used with a default style; performs the same setup as the one-argument constructor.
	constructor(context: Context?, attrs: AttributeSet?, defStyle: Int): super(context!!, attrs, defStyle) {

		val inflater = LayoutInflater.from(this.context)
		inflater.inflate(R.layout.edit_fontcolormenu_view, this)

		val colorBgWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
		val colorBgHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT) * colors.size + resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING) * 2
		editFontColorBg.layoutParams = FrameLayout.LayoutParams(colorBgWidth, colorBgHeight)

		val width = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
		val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)


		for (i in colors.indices) {
			findViewById<View>(this.context.resources.getIdentifier("fontColor" + i, "id", this.context.packageName)).setBackgroundColor(colors[i].toInt())
		}

		valueView.visibility = View.INVISIBLE

		colorbarbutton.setOnClickListener {
			colorbarbutton.visibility = View.INVISIBLE
			colorbarBackbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.VISIBLE
		}

		colorbarBackbutton.setOnClickListener {
			colorbarBackbutton.visibility = View.INVISIBLE
			colorbarbutton.visibility = View.VISIBLE
			colorbarImage.visibility = View.INVISIBLE
		}

		////////////////
		// カラーバー
		val bitmap = BitmapFactory.decodeResource(this.context.resources, R.mipmap.colorbar)
		val cbWidth = bitmap.width
		val cbHeight = bitmap.height

		setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View?, event: MotionEvent?): Boolean {
				var fontColor: Long = 0
				val touchX = event!!.x
				val touchY = event.y

				val paddingTop = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
				val h = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						if (edit_fontcolor_bg.x < touchX && paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								val index = ((touchY - paddingTop) / h).toInt()
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							return false
						}
					}

					MotionEvent.ACTION_MOVE -> {
						if (paddingTop.toFloat() < touchY && touchY < paddingTop + h * colors.size) {

							// 値表示
							valueView.visibility = View.VISIBLE

							val index = ((touchY - paddingTop) / h).toInt()

							//------------------------------------------
							// タッチ座標からカラーコード生成
							if (colorbarbutton.visibility == View.VISIBLE) {
								if (colors.size <= index) {
									fontColor = colors[colors.size - 1]
								} else {
									fontColor = colors[index]
								}

							} else {
								fontColor = (bitmap.getPixel(0, (event.y - paddingTop).toInt()).toLong() and 0xFFFFFF) + 0xFF000000
							}
							//------------------------------------------
							broadcastSelectedInfo(fontColor)

							setPreviewColor(touchY - CommonUtil.dp2px(this@EditFontColorMenuView.context, 20), fontColor)

							valueView.visibility = View.VISIBLE
						} else {
							return false
						}
					}

					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						valueView.visibility = View.INVISIBLE
					}
				}
				return true
			}
		})
	}

	// Sends the color as a Long extra named "fontColor" under the FINISHED_CHANGE_FONT_COLOR
	// action.
	fun broadcastSelectedInfo(fontColor: Long) {

		val intent = Intent()
		intent.putExtra("fontColor", fontColor)
		intent.action = Config.FINISHED_CHANGE_FONT_COLOR
		// sendBroadcastSync runs the matching receivers before it returns, so during a drag they
		// get each color in order, on the thread handling the touch.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
	}


	// Positions the preview bubble and fills its swatch with the chosen color.
	fun setPreviewColor(posY: Float, fontColor: Long) {

		// Negative positions are clamped to 0, so a touch near the top keeps the bubble inside the
		// view.
		if (posY < 0) {
			valueView.y = 0f
		} else {
			valueView.y = posY
		}
		// Same Long-to-ARGB-int truncation as used for the swatches.
		valueViewColor.setBackgroundColor(fontColor.toInt())
	}

	// Returns the background height plus one extra row and 10 dp; with a 300 px background and 40
	// px rows, that is 340 px plus 10 dp converted to px.
	fun getBgHeight(): Int {
		val bgHeight = editFontColorBg.layoutParams.height
		val h = context.resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)
		return bgHeight + h + CommonUtil.dp2px(context, 10)
	}

}
