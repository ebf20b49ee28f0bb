/*
 * Shows one canvas base photo, picked by an integer ID, in a full-screen dialog. newInstance
 * stores the ID in the arguments, onCreate reads it back, and onCreateView turns it into a file
 * path and has Glide decode that file into the image view. onStart stretches the window to the
 * whole screen with a transparent background. Tapping the image closes the dialog.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import jp.velrilio.quickmemo.R

private const val ARG_PHOTO_ID = "ARG_PHOTO_ID"

/**
 * プレビュー表示用フラグメント
 */
class PaintPartsPreviewFragment : DialogFragment() {
  /**
   * Stays null until onCreate finds arguments, so the dialog must be made through newInstance or
   * onCreateView's non-null assertion throws.
   */
  private var paramPhotoID: Int? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      paramPhotoID = it.getInt(ARG_PHOTO_ID)
    }
  }

  override fun onStart() {
    super.onStart()
    // ダイアログ全画面化
    dialog?.window?.let {
      it.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
      );
      it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT));
      it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    val view = inflater.inflate(R.layout.fragment_paint_parts_preview, container, false)
    val vPhotoView = view.findViewById<ImageView>(R.id.photoView)

    vPhotoView.setOnClickListener {
      // Drops the view's reference to the decoded bitmap before the dialog closes.
      vPhotoView.setImageBitmap(null)
      dismiss()
    }

    Glide
      .with(context!!)
      .asBitmap()
      .load(getFilePath(context!!, paramPhotoID!!))
      .into(object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
          vPhotoView.setImageBitmap(resource)
        }
      })

    return view
  }

  /** ファイル有無チェック */
  fun existImage(context: Context, photoId: Int): Boolean {
    // Uses the same path that onCreateView loads, so a true result means the preview has a file to
    // show.
    val path = getFilePath(context, photoId)
    val file = File(path)
    return file.exists()
  }

  fun getFilePath(context: Context, photoId: Int): String {
    // 100番台のファイルパス生成
    val dirNum = photoId / 100 * 100 + 100
    return context.filesDir.path + "/image/canvas/photo/" + dirNum + "/" + photoId + "_basephoto@2x.jpg"
  }

  companion object {

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param photoID Photo ID.
     * @return A new instance of fragment PaintPartsPreviewFragment.
     */
    @JvmStatic
    fun newInstance(photoID: Int) =
      PaintPartsPreviewFragment().apply {
        arguments = Bundle().apply {
          putInt(ARG_PHOTO_ID, photoID)
        }
      }
  }
}
