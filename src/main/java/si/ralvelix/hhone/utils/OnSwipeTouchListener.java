/*
 * Turns touches on a view into four-way swipe callbacks through a GestureDetector. Subclasses
 * override the onSwipe methods. The defaults return false, so nothing is consumed unless a
 * subclass returns true.
 */
package si.ralvelix.hhone.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects swipes on a view and reports their direction. Taps are not consumed, so the view's click
 * listener still fires; the event that ends a swipe is consumed when its handler returns true.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both limits are raw values: pixels of travel and pixels per second of fling speed, with no
     * scaling for screen density.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event of the fling can be null when the detector never saw its down event;
            // no swipe is reported then.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The axis with the larger travel decides the direction. For example, 150 px right and
            // 40 px down at 300 px/s gives a right swipe. Equal travel on both axes goes to the
            // vertical branch.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    // Positive X travel means the finger moved right, because screen X grows to
                    // the right.
                    return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Positive Y travel is a swipe toward the bottom, because screen Y grows downward.
                return diffY > 0 ? onSwipeBottom() : onSwipeTop();
            }
            return false;
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned as is, so the touch is consumed only when a swipe
        // handler returns true.
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }
}
