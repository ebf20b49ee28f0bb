package jp.velrilio.quickmemo

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector

class QuickMemoApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set first, so the companion context is usable afterwards. Reading it before onCreate
        // throws UninitializedPropertyAccessException.
        _context = this

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Started minus stopped activities. 0 means no activity of the app is visible.
            var running = 0
            // Set when the last activity stopped only to be recreated, as on a rotation.
            var changingConfigurations = false

            override fun onActivityStarted(activity: Activity) {
                // The first activity to start means a return from the background, unless it
                // replaces one recreated for a configuration change. This clears all
                // notifications posted by this app.
                if (++running == 1 && !changingConfigurations) {
                    // The flag is never reset here.
                    isFromBackground = true

                    (_context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                    Log.d(">>>>", "RETURNED_TO_FOREGROUND")
                } else if (running > 1) {
                    Log.d(">>>>", "FOREGROUND")
                }

            }

            override fun onActivityStopped(activity: Activity) {
                // The last activity to stop means the app went to the background, unless it stops
                // to be recreated. A backup is requested, the app is locked, and a password screen
                // is requested when needed.
                changingConfigurations = activity.isChangingConfigurations
                if (--running == 0 && !changingConfigurations) {

                    // BackupManagerにバックアップを依頼
                    val bm = BackupManager(_context)
                    // dataChanged only schedules a backup; it does not run one now.
                    bm.dataChanged()

                    // ロック状態にする
                    PropertyDirector.getInstance(_context).isLocked = true

                    if(PropertyDirector.getInstance(_context).forLockScreen
                            || PropertyDirector.getInstance(_context).displayedSecretNote){

                        Intent().apply{
                            action = Config.IntentKey.DISP_SET_PASSWORD.name
                            // Sent synchronously, so the receivers run before the app finishes
                            // going to the background.
                            LocalBroadcastManager.getInstance(_context)
                                .sendBroadcastSync(this)
                        }
                    }

                    Log.d(">>>>", "BACKGROUND")
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {}
        })


    }

    companion object {

        /**
         * バックグラウンドからフォアグラウンドへ遷移したかどうかの判定フラグ
         */
        var isFromBackground = false

        //Applicationのcontext
        val context:Context get() = _context

        //onCreateで設定されるApplicationのcontext
        lateinit var _context:Context

    }
}
