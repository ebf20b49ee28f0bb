/*
 * Builds a plain-text mail from one note's entries and offers it to a mail app. The note id and
 * name come from intent extras set by ShareMailActivity. Entries from getAllHusenList are written
 * one per paragraph with a mark for their checked state, and extra blank lines separate pages. The
 * send button passes the shown title and body to a chooser.
 */
package jp.velrilio.quickmemo.view.setting.sharemail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.SQLiteManager

class ShareMailConfirmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_mail_confirm)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val noteID = intent.getIntExtra("noteID", -1)
        val noteName = intent.getStringExtra("noteName")

        val manager = SQLiteManager(this)
        val noteData = manager.getAllHusenList(noteID)

        val mailTitle = findViewById<TextView>(R.id.mailTitle)
        mailTitle.text = noteName

        // 書き込み内容の作成
        var currentPageNum = if (noteData.size > 0) noteData.get(0).page else -1
        var mailContentText = ""
        for (husen in noteData) {
            // ページが移動したら
            if (currentPageNum != husen.page) {
                // The blank lines grow with the page gap. From page 1 to page 2, spaceNum is 0 and
                // one "\n\n" is added; from page 1 to page 3, it is 1 and two are added. A lower
                // page gives a negative value and adds nothing.
                val spaceNum = husen.page - currentPageNum - 1
                if (spaceNum >= 0) {
                    for (i in 0..spaceNum) {
                        mailContentText += "\n\n"
                            }
                }

                currentPageNum = husen.page

            }
            // A filled circle marks checked entries and a hollow one marks unchecked entries.
            mailContentText += if (husen.checked) "◉ " else "○ "
            mailContentText += husen.text + "\n\n"
        }

        val mailBody = findViewById<TextView>(R.id.mailBody)
        mailBody.text = mailContentText

        // メール送信タッチイベント
        findViewById<Button>(R.id.sendMailBtn).setOnClickListener {

            val intent = Intent()
            intent.action = Intent.ACTION_SENDTO
            intent.type = "text/plain"
            // A mailto: uri with ACTION_SENDTO narrows the handlers to mail apps. The subject and
            // text are read from the views, so they match what the screen shows.
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle.text.toString())
            intent.putExtra(Intent.EXTRA_TEXT, mailBody.text.toString())
            startActivity(Intent.createChooser(intent, null))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
