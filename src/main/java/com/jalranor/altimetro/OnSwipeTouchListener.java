/*
 * Turns touch events on a view into four swipe callbacks. onTouch passes each event to a
 * GestureDetector. On a fling, its listener picks the dominant axis, requires distance and speed
 * above 100, and calls the matching empty hook for subclasses to override.
 */
package com.jalranor.altimetro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Riconosce gli swipe su una View; chi lo usa ridefinisce i metodi onSwipe*.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Compared with event coordinates in pixels and fling velocity in pixels per second.
     */
    private static final int SOGLIA_SWIPE = 100;
    private static final int SOGLIA_VELOCITA = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context contesto) {
        gestureDetector = new GestureDetector(contesto, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // senza consumare il DOWN il LinearLayout non riceve il resto del gesto
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both events no distance can be measured, so the fling is left unconsumed.
            if (e1 == null || e2 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Equal offsets go to the vertical branch. Example: diffX -150, diffY 40, velocityX
            // -300 calls onSwipeLeft.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SOGLIA_SWIPE && Math.abs(velocityX) > SOGLIA_VELOCITA) {
                    if (diffX > 0) onSwipeRight();
                    else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(diffY) > SOGLIA_SWIPE && Math.abs(velocityY) > SOGLIA_VELOCITA) {
                if (diffY > 0) onSwipeBottom();
                else onSwipeTop();
                return true;
            }
            // Flings under either threshold return false, so the fling is not consumed.
            return false;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
