/*
 * Paints a husen header either as a solid color or as a bitmap tiled across an offscreen bitmap
 * that is twice the HUSEN_HEAD dimensions. update chooses the source. For "color", the background
 * color is set directly. For "user", a file under filesDir is used if one exists, and otherwise
 * the image is fetched over HTTP with a Basic Authorization header and then written to that path
 * so that later loads read it locally. Other types resolve a drawable by name. Each load runs
 * through Glide into a SimpleTarget held in loadingTarget, so a new update cancels the pending
 * one. setTempImage tiles a given bitmap the same way, but synchronously.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileOutputStream

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.util.CommonUtil

class HusenHeaderView(context: Context?, attrs: AttributeSet) : ImageView(context, attrs) {
    var husenBgData: HusenBgData? = null
    /**
     * Stays set after a load finishes, so the next update always clears it and blanks the view to
     * white before drawing again.
     */
    var loadingTarget: SimpleTarget<Bitmap>? = null

    fun setTempImage(bitmap: Bitmap) {
        setImageBitmap(null)
        setBackgroundColor(Color.WHITE)
        // The pixel dimensions are doubled. For example, a width of 100px and a height of 40px
        // give a 200x80 bitmap.
        val headerHeight = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_FULLHEIGHT) * 2
        val headerWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH) * 2
        val original = Bitmap.createBitmap(headerWidth, headerHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(original)
        val density = CommonUtil.getDensity(context)
        // The tile size is the source size times density. A 20px-wide bitmap at density 2.0 gives
        // 40px tiles, and a size that truncates to 0 would make the step below throw
        // IllegalArgumentException.
        val height = (bitmap.height * density).toInt()
        val width = (bitmap.width * density).toInt()
        val bmDrawable =
                BitmapDrawable(resources, bitmap)
        // The ranges include their end. With a width of 200 and a step of 40, tiles start at 0,
        // 40, …, 200, and the last one lies outside the bitmap and is clipped by the canvas.
        for (x in 0..headerWidth step width) {
            for (y in 0..headerHeight step height) {
                bmDrawable.setBounds(x, y, x + width, y + height)
                bmDrawable.draw(canvas)
            }
        }

        setImageBitmap(original)

    }

    fun update(husenBgData: HusenBgData) {

        // 読み込み途中のbitmap loadingを破棄する
        loadingTarget?.let {
            Glide.with(context).clear(it)
            loadingTarget = null
            setImageBitmap(null)
            setBackgroundColor(Color.WHITE)

        }

        this.husenBgData = husenBgData

        // ヘッダーの高さ(指定されている高さにdensity*2をかけたもの)
        val headerHeight = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_FULLHEIGHT) * 2
        val headerWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH) * 2
        if(husenBgData.bgType == "color") {
            setImageBitmap(null)
            // bgNo is used directly as an ARGB color int.
            setBackgroundColor(husenBgData.bgNo)
        }else {
            // 付箋画像を全領域に敷き詰める
            val original = Bitmap.createBitmap(headerWidth, headerHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(original)

            // Glide取得
            var glide: RequestBuilder<Bitmap>
            if(husenBgData.bgType == "user") {

                // httpヘッダーも付与する
                val imagePath = context.filesDir.path + "/image/canvas/husen/img/" + husenBgData.getBgFileName()
                val file = File(imagePath)
                if(file.exists()) {
                    glide = Glide.with(context).asBitmap().load(file)
                }else {
                    val glideUrl = GlideUrl("https://assets.example/quickmemo/ws/image/canvas/husen/img/" + husenBgData.getBgFileName(),
                            LazyHeaders.Builder()
                                    .addHeader("Authorization", "Basic " + Config.BASIC_IDPASS )
                                    .build())
                    glide = Glide.with(context).asBitmap().load(glideUrl)
                }

            }else {
                // getIdentifier returns 0 when no drawable has that name.
                var drawableId = resources.getIdentifier(husenBgData.getBgFileName(),
                        "drawable", context.packageName)
                glide = Glide.with(context).asBitmap().load(drawableId)
            }

            val simpleTarget = object : SimpleTarget<Bitmap>() {
                // Tiles with the same density scaling and inclusive ranges as setTempImage, but
                // draws into the canvas created before the request.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                    val density = CommonUtil.getDensity(context)
                    val height = (resource.height * density).toInt()
                    val width = (resource.width * density).toInt()

                    val bmDrawable =
                            BitmapDrawable(resources, resource)
                    for (x in 0..headerWidth step width) {
                        for (y in 0..headerHeight step height) {
                            bmDrawable.setBounds(x, y, x + width, y + height)
                            bmDrawable.draw(canvas)
                        }
                    }

                    setImageBitmap(original)

                    // 画像をローカルに保存
                    if(husenBgData.bgType == "user") {
                        // The decoded bitmap is saved as a quality-80 JPEG under the file name the
                        // lookup above uses, only if no file exists there. The user directory is
                        // created first.
                        val imagePath = context.filesDir.path + "/image/canvas/husen/img/" + husenBgData.getBgFileName()
                        val file = File(imagePath)
                        if(!file.exists()) {

                            // user個人ディレクトリを作成する
                            val dirPath = context.filesDir.path + "/image/canvas/husen/img/" + husenBgData.bgName.split("/")[0]
                            val dir = File(dirPath)
                            dir.mkdirs()

                            // use closes the stream even if compress throws, and a false result is
                            // only logged.
                            FileOutputStream(imagePath).use { os ->
                                val success = resource.compress(Bitmap.CompressFormat.JPEG, 80, os)
                                if(!success) CommonUtil.log("xxxxx 画像ファイルのローカル保存失敗!!!!!")
                            }
                        }
                    }

                }
            }
            // into returns the same target, which is kept so that the next update can clear it.
            loadingTarget = glide.into(simpleTarget)
        }

    }
}
