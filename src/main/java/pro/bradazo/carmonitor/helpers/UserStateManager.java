/*
 * Process-wide singleton that holds whether the user is a newbie or normal. It pushes that state
 * to whichever dashboard view and welcome listener the currently resumed fragment registered; both
 * setState and onResumeFragment re-apply it at once.
 */
package pro.bradazo.carmonitor.helpers;

import android.view.View;

public class UserStateManager {

    private OnWelcomeShowListener onWelcomeShowListener;
    private static final UserStateManager instance = new UserStateManager();
    private State state;
    private View dashboard;

    public enum State {
        NEWBIE,
        NORMAL
    }

    public static UserStateManager getInstance() {
        return instance;
    }

    public void setState(State state) {
        this.state = state;
        update();
    }

    public State getState() {
        return state;
    }

    private void updateFragment() {
        // The state starts as null, which counts as not NORMAL: the dashboard is hidden and onShow
        // fires.
        if(dashboard != null)
            dashboard.setVisibility(state == State.NORMAL ? View.VISIBLE : View.GONE);

        if(onWelcomeShowListener != null)
            if(state == State.NORMAL) {
                onWelcomeShowListener.onHide();
            } else {
                onWelcomeShowListener.onShow();
            }
    }

    public void update() {
        updateFragment();
    }

    public void onResumeFragment(View dashboard, OnWelcomeShowListener onWelcomeShowListener) {
        this.dashboard = dashboard;
        this.onWelcomeShowListener = onWelcomeShowListener;
        update();
    }

    /**
     * Drops both references so a paused fragment's view is neither touched nor kept. State changes
     * made meanwhile only take effect at the next onResumeFragment.
     */
    public void onPauseFragment() {
        this.dashboard = null;
        this.onWelcomeShowListener = null;
    }


    public interface OnWelcomeShowListener {
        void onShow();
        void onHide();
    }
}
