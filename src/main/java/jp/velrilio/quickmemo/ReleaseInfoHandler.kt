/*
 * Receives the response to a Fuel JSON request for release info on behalf of MainActivity. On
 * success, the first entry of result.tweets becomes a TweetInfoDAO, passed as the info extra to
 * InfoActivity together with isForReleaseInfo set to true. On failure,
 * MainActivityCheckReleaseInfoFailure is handed to runOnUiThread.
 */
package jp.velrilio.quickmemo

import android.content.Intent
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import jp.velrilio.quickmemo.data.TweetInfoDAO
import jp.velrilio.quickmemo.view.info.InfoActivity

/**
 * Handles the release info JSON response: success opens InfoActivity with the first tweet, failure
 * shows an error alert.
 */
internal class ReleaseInfoHandler(private val activity: MainActivity) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    /**
     * request and response are not read. Only result decides what happens.
     */
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        when (result) {
            is Result.Success -> {
                // Expects result.tweets in the body; a missing key throws a JSON exception.
                val tweetsArray = result.value.obj().getJSONObject("result").getJSONArray("tweets" )
                // An empty tweets array opens nothing.
                if (tweetsArray.length() > 0) {
                    // Only the first tweet is used, and the rest are ignored.
                    val tweet = tweetsArray.getJSONObject(0)
                    val urls = tweet.getJSONArray("url")
                    val urlList = mutableListOf<String>()
                    // Copies the url strings in order into a plain list for the DAO.
                    for (index in 0 until urls.length()) {
                        urlList.add(urls.getString(index))
                    }
                    // getString and getLong throw JSONException when title, text, version or
                    // tweettime is missing, and a missing url array throws earlier, at
                    // getJSONArray.
                    val info = TweetInfoDAO(
                            tweet.getString("title"),
                            tweet.getString("text"),
                            tweet.getString("version"),
                            tweet.getLong("tweettime"),
                            urlList
                    )
                    val intent = Intent(activity, InfoActivity::class.java)
                    intent.putExtra("isForReleaseInfo", true)
                    // putExtra accepts only a Serializable or Parcelable object here, so
                    // TweetInfoDAO must be one of them to compile.
                    intent.putExtra("info", info)
                    activity.startActivity(intent)
                }
            }
            is Result.Failure -> {
                // The failure alert is posted through runOnUiThread so it is shown on the main
                // thread.
                activity.runOnUiThread(MainActivityCheckReleaseInfoFailure(activity))
            }
        }
    }
}
