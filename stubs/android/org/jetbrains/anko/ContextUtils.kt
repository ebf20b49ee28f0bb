// Stands in for Context.runOnUiThread (Anko commons) and Context.windowManager (Anko SDK
// properties), from org.jetbrains.anko libraries that Maven Central does not serve.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

/**
 * Runs f at once on the main thread, or posts it to the main looper from any other thread.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
