package jp.velrilio.quickmemo.view.canvas

import android.view.GestureDetector

/**
 * Gesture listener of the husen's GestureDetector. Husen handles its touches itself in
 * handleTouchEvent and never feeds the detector, so no callback is overridden.
 */
class HusenGestureListener(private val husen: Husen) : GestureDetector.SimpleOnGestureListener()
