/*
 * Provides no-op rotation begin, progress and end callbacks, each receiving the reporting
 * detector.
 */
package jp.velrilio.quickmemo.common;

public class RotationGestureListener {

    public void onRotationBegin(RotationGestureDetector detector) {

    }

    public void onRotation(RotationGestureDetector detector) {

    }


    public void onRotationEnd(RotationGestureDetector detector) {

    }
}
