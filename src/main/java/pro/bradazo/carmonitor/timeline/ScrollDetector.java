package pro.bradazo.carmonitor.timeline;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports the direction the user scrolls the list in: onScrollDown when the
 * finger moves up (the list moves on towards its end), onScrollUp when it moves down. Each call
 * follows a move longer than the touch slop. Touches are not consumed.
 */
public abstract class ScrollDetector implements View.OnTouchListener {

    private final int touchSlop;
    private float lastY = Float.NaN;

    public ScrollDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A child may have taken the down event, so the first move can start the gesture.
                if (Float.isNaN(lastY)) {
                    lastY = event.getY();
                } else if (Math.abs(event.getY() - lastY) > touchSlop) {
                    if (event.getY() > lastY) {
                        onScrollUp();
                    } else {
                        onScrollDown();
                    }
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = Float.NaN;
                break;
        }
        return false;
    }

    public abstract void onScrollUp();

    public abstract void onScrollDown();
}
