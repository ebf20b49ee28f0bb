/*
 * Turns the server's answer to an unload request for one list position into UI and callback
 * results. A transport failure, or a body that parses as JSON with an error key, reports false to
 * endHandler at once and queues an alert on the UI thread. Any other body first resets the image's
 * row in the local table and then queues the success runnable. That runnable reloads the list,
 * shows a toast and only then reports true.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import android.widget.Toast
import com.github.kittinunf.result.Result
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.SQLiteManager
import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * unload リクエストの結果を処理するコールバックです。
 */
internal class UnloadResponseHandler(val fragment: HusenImageShareUserFragment, val endHandler: (Boolean) -> Unit, val position: Int): (Request, Response, Result<String, FuelError>) -> Unit {


    /**
     * UnLoad状況のコールバックです。
     */
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                // Here endHandler runs on the thread that delivered the response, before the alert
                // is queued; on success it runs later, on the UI thread.
                endHandler(false)
                // UI feedback is posted to the main thread; activity!! throws if the fragment is
                // already detached.
                fragment.activity!!.runOnUiThread(unloadFailureRunnable(this))
            }
            is Result.Success -> {
                val (data, _) = result
                val obj = JSONObject(data)
                // A body that parses but carries an "error" key counts as a failure, so endHandler
                // gets false just as for a transport error.
                if (obj.has("error")){
                    endHandler(false)
                    fragment.activity!!.runOnUiThread(unloadErrorRunnable(this))
                }else{
                    // 取得OK
                    SQLiteManager(fragment.context!!)
                            .updateUserImageHusen(false, 0, "",  fragment.adapter.itemList[position].husenBgData.bgName)
                    // The local row, found by position in the adapter list, is reset before the
                    // success UI runs.
                    fragment.activity!!.runOnUiThread(unloadSuccessRunnable(this))
                }
            }
        }
    }

}

/**
 * Transport failure: shows the delete error. Not cancelable, as in HusenImageShareActivity.unload.
 */
internal fun unloadFailureRunnable(handler: UnloadResponseHandler) = Runnable {
    // Unlike the error alert below, this one cannot be closed with the back key; its OK button
    // only closes it.
    handler.fragment.activity!!.alert(R.string.imageshareDeleteError) {
        isCancelable = false
        positiveButton(android.R.string.ok) {}
    }.show()
}

/**
 * The server answered with an "error" key: shows the delete error.
 */
internal fun unloadErrorRunnable(handler: UnloadResponseHandler) = Runnable {
    handler.fragment.activity!!.alert(R.string.imageshareDeleteError) {
        positiveButton(android.R.string.ok) {}
    }.show()
}

/**
 * Success: the list is rebuilt before endHandler runs, so the caller indexes the rebuilt list at
 * the same position. Only the user's own images (toggle0) can be unloaded.
 */
internal fun unloadSuccessRunnable(handler: UnloadResponseHandler) = Runnable {
    // The three steps run in this order on the UI thread, where invoke posted them.
    handler.fragment.updateDataSource(handler.fragment.toggle0.text.toString())
    Toast.makeText(handler.fragment.context, R.string.imageshareDeleted, Toast.LENGTH_LONG).show()
    handler.endHandler(true)
}
