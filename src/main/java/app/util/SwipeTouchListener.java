/*
 * Turns touch events on a view into swipe callbacks: onTouch passes every event to a
 * GestureDetector, whose inner listener measures each fling and calls one of swipeRight,
 * swipeLeft, swipeUp or swipeDown when the fling is long and fast enough. Override those methods
 * to react to swipes.
 */
package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void swipeRight() {
    }

    public void swipeLeft() {
    }

    public void swipeUp() {
        throw null;
    }

    public void swipeDown() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event; otherwise onTouch returns false for it, the
            // view stops receiving the rest of the gesture and no fling is detected.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis, and equal magnitudes count as vertical.
                // Example: diffX 150, diffY 40 and velocityX 300 pass both 100 thresholds and call
                // swipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Ignore flings that are too short or too slow
                    if (!(Math.abs(diffX) > 100.0F) || !(Math.abs(velocityX) > 100.0F)) {
                        return result;
                    }
                    if (diffX > 0) {
                        swipeRight();
                    } else {
                        swipeLeft();
                    }
                } else {
                    if (!(Math.abs(diffY) > 100.0F) || !(Math.abs(velocityY) > 100.0F)) {
                        return result;
                    }
                    if (diffY > 0) {
                        swipeDown();
                    } else {
                        swipeUp();
                    }
                }
                result = true;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
