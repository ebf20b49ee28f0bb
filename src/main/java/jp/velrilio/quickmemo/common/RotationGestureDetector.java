/*
 * Tracks the first two fingers by pointer id and reports how the line between them turns. The
 * listener is told when the second finger lands, on every move while both are down, and when
 * either one lifts, and it reads getDeltaAngle during those calls. Ids are stored instead of
 * indexes because a pointer's index shifts as other fingers come and go. onTouchEvent must get the
 * whole event stream from ACTION_DOWN on, or no first pointer is known.
 */
package jp.velrilio.quickmemo.common;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation from the touch events passed to {@link #onTouchEvent}.<br>
 * ・second finger down: {@link RotationGestureListener#onRotationBegin}<br>
 * ・each move: {@link RotationGestureListener#onRotation}, with the turn since the last move in {@link #getDeltaAngle()}<br>
 * ・one of the two fingers up: {@link RotationGestureListener#onRotationEnd}<br>
 */
public class RotationGestureDetector {
    /**
     * Marks a slot that holds no finger. Real pointer ids are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;

    private RotationGestureListener listener;

    private int firstPointerId = INVALID_POINTER_ID;
    private int secondPointerId = INVALID_POINTER_ID;

    /**
     * Angle of the line from the first finger to the second at the last event, in degrees.
     */
    private float prevAngle;

    /**
     * Change of that angle since the previous event, in degrees, clockwise on screen positive,
     * as Matrix.postRotate takes it. For example, 350 then 10 degrees gives 20, not -340.
     */
    private float deltaAngle;

    public RotationGestureDetector(RotationGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    /**
     * Always returns true, so the view keeps getting the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored.
                if (firstPointerId != INVALID_POINTER_ID && secondPointerId == INVALID_POINTER_ID) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    // prevAngle starts at the current angle and deltaAngle at 0, so the first move
                    // reports only the turn since the second finger landed.
                    prevAngle = angle(event);
                    deltaAngle = 0;
                    listener.onRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (secondPointerId != INVALID_POINTER_ID) {
                    float angle = angle(event);
                    // atan2 gives angles from -180 to 180, so the raw difference lies between -360
                    // and 360. A single add or subtract of 360 brings it back into -180 to 180.
                    deltaAngle = angle - prevAngle;
                    if (deltaAngle > 180) {
                        deltaAngle -= 360;
                    } else if (deltaAngle < -180) {
                        deltaAngle += 360;
                    }
                    prevAngle = angle;
                    listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerId = event.getPointerId(event.getActionIndex());
                // When a finger other than the two tracked ones lifts, nothing changes.
                if (secondPointerId != INVALID_POINTER_ID && (pointerId == firstPointerId || pointerId == secondPointerId)) {
                    // The finger left down becomes the first one, so a new second finger starts
                    // a new rotation.
                    if (pointerId == firstPointerId) {
                        firstPointerId = secondPointerId;
                    }
                    secondPointerId = INVALID_POINTER_ID;
                    listener.onRotationEnd(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends a rotation still in progress when the last finger lifts or the gesture is
                // cancelled, then clears both ids.
                if (secondPointerId != INVALID_POINTER_ID) {
                    listener.onRotationEnd(this);
                }
                firstPointerId = INVALID_POINTER_ID;
                secondPointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private float angle(MotionEvent event) {
        // findPointerIndex maps each stored id to its index in this event.
        int firstIndex = event.findPointerIndex(firstPointerId);
        int secondIndex = event.findPointerIndex(secondPointerId);
        float dx = event.getX(secondIndex) - event.getX(firstIndex);
        float dy = event.getY(secondIndex) - event.getY(firstIndex);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
