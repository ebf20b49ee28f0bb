/*
 * Builds an inquiry email from the user's detail text, a chosen topic and device details, and
 * hands it to an email app through a share chooser. The topic comes from TopicFragmentDialog,
 * which calls onSelectedTopic on this activity. The send button first checks for empty detail
 * text, then uses isClicked so that only one chooser starts until onResume clears the flag.
 */
package jp.velrilio.quickmemo.view.setting.inquiry

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import kotlinx.android.synthetic.main.activity_inquiry.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class InquiryActivity : AppCompatActivity(), TopicFragmentDialog.TopicSelectInterface {

    /**
     * Set on the first accepted send tap; later taps are ignored until onResume resets it.
     */
    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // 日本語以外はメッセージ非表示
        if(PropertyDirector.getInstance(this).isLangJapanese) {
            mailwarningText.text = "【重要】\nキャリアメールの方は\ninquiry@mail.example\nからの受信を許可して下さい。"
        } else {
            mailwarningText.text = ""
        }

        // トピック
        topicBtn.setOnClickListener {
            val fragment = TopicFragmentDialog()
            fragment.listener = this
            fragment.show(supportFragmentManager, "")
        }

        sendBtn.setOnClickListener {
            val detail = supportDetailEditText.text.toString()
            // Whitespace-only text counts as empty: the alert offers only OK, and the return stops
            // before any email is built.
            if(detail.trim() == "") {
                alert(getString(R.string.supportDetail)) {
                    isCancelable = false
                    okButton {  }
                }.show()
                return@setOnClickListener
            }

            if(!isClicked) {
                isClicked = true

                // The subject is the app name, then the version in parentheses, then the current
                // topic text in brackets, e.g. Name(v.x):[Topic]; if no topic was picked, the
                // brackets hold whatever the label currently shows.
                val title = String.format("%s(v.%s):[%s]", resources.getString(R.string.app_name), "6.6.2", suportTopicText.text)
                val uuid = PropertyDirector.getInstance(this).uuid
                val profileText = String.format("device: %s\nOS: Android%s\nappName: %s %s\nuuid: %s\n", Build.BRAND + " " + Build.MODEL, Build.VERSION.RELEASE, resources.getString(R.string.app_name), "6.6.2", uuid)
                // The untrimmed detail text comes first, then seven newlines, then the device
                // profile block.
                val profileBody = supportDetailEditText.text.toString() + "\n\n\n\n\n\n\n" + profileText

                val shareCompat = ShareCompat.IntentBuilder.from(this)
                        .setType("message/rfc822")
                        .addEmailTo("inquiry@mail.example")
                        .setSubject(title)
                        .setText(profileBody)
                        .setChooserTitle(R.string.sharecompat_message)

                shareCompat.startChooser()
                // The activity closes right after the chooser opens, whether or not the user goes
                // on to send.
                finish()

            }
        }

    }


    override fun onSelectedTopic(topic: String) {
        suportTopicText.text = topic
    }


    override fun onResume() {
        super.onResume()
        isClicked = false
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean  {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


}
