/*
 * Shows a paged guide as a full-screen dialog with a transparent background, one image per page,
 * stepped through by previous and next buttons. Both button listeners change currentPage, adjust
 * the buttons, then call setGuideImage, which turns the page number and language suffix into an
 * image resource. On the last page the next button closes the dialog instead of advancing.
 */
package jp.velrilio.quickmemo.view.canvas.guide

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector

class GuideFragmentDialog : DialogFragment() {

    /**
     * Stays between 1 and MAX_PAGE: previous is disabled at page 1, and next dismisses instead of
     * incrementing at MAX_PAGE.
     */
    var currentPage = 1

    val MAX_PAGE = 4

    lateinit var prevBtn: Button
    lateinit var nextBtn: Button
    lateinit var guideImage: ImageView
    var SUFFIX = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.guide_layout, container, false)

        this.guideImage = view.findViewById(R.id.guideImage)
        val pd = PropertyDirector.getInstance(context!!)
        // SUFFIX must be set here, before any page change, because setGuideImage builds every
        // later image name from it.
        if(!pd.isLangJapanese){
            // Page 1 is set here directly because setGuideImage only runs on page changes; in
            // Japanese the image view keeps what the layout gives it.
            this.guideImage.setImageResource(R.mipmap.guide1_en)
            SUFFIX = "_en"
        }

        this.nextBtn = view.findViewById(R.id.nextBtn)
        this.nextBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                // For example, with MAX_PAGE 4, a press on page 3 moves to page 4 and relabels the
                // button OK; the next press closes the dialog.
                if(currentPage == MAX_PAGE){
                    dismiss()
                }else {

                    currentPage++

                    if (currentPage == MAX_PAGE) {
                        nextBtn.setText("OK")
                    } else {
                        nextBtn.setText("NEXT")
                    }

                    prevBtn.setAlpha(1.0f)
                    prevBtn.setEnabled(true)

                    setGuideImage()
                }
            }
        })

        this.prevBtn = view.findViewById(R.id.prevBtn)
        prevBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                currentPage--

                // Going back always leaves the last page, so the next button no longer closes the dialog
                nextBtn.setText("NEXT")

                if(currentPage == 1){
                    prevBtn.setEnabled(false)
                    prevBtn.setAlpha(0.3f)
                }

                setGuideImage()
            }
        })
        // Page 1 starts with previous dimmed and disabled, the same state the previous listener
        // sets on returning to page 1.
        this.prevBtn.setAlpha(0.3f)
        this.prevBtn.setEnabled(false)

        return view
    }

    // Resolves the mipmap "guide<page><SUFFIX>" by name
    fun setGuideImage(){
        // For example, page 3 with SUFFIX "_en" looks up mipmap "guide3_en"; page 2 with an empty
        // SUFFIX looks up "guide2".
        val resId = context!!.resources.getIdentifier("guide"+currentPage+SUFFIX, "mipmap", context!!.packageName)
        guideImage.setImageResource(resId)
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog ?: return

        val window = dialog.window ?: return

        // Hides the status bar while the guide is shown.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 背景を透明にする
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The dialog window exists by onStart, so the guide can be stretched to fill the screen
        // here.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
