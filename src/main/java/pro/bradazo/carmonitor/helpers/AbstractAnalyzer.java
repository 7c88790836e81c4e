package pro.bradazo.carmonitor.helpers;

import android.support.annotation.NonNull;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;

import rx.functions.Action1;

/**
 * A base class for analytic data. Keeps the current state persisted
 * in preferences and holds a sender for analytics events
 */

public class AbstractAnalyzer {

    /**
     * Generalization of all possible states in the app. This cannot be compared with stage, because
     * it doesn't follow same sequence every time. Depending on wizard choices, navigation
     * and errors the app could be in any of those states
     */
    protected enum State {

        /**
         * Constant names are stored in preferences, so renaming or removing one leaves a saved
         * value unreadable on the next start.
         */
        UNKNOWN,
                REGISTRATION_STARTED,
                REGISTRATION_OK,
                PROFILE_ADDED,

        // 1
        CASCO_INTERESTED,
        CASCO_NOT_INTERESTED,
        CASCO_PHONE_ENTERED,
        CASCO_PHONE_CANCELLED,

        // 2
        AGE_EXP_ENTERED,
        AGE_EXP_SKIPPED,

        // 3
        WIZARD_COMPLETED,

        // 4
        CONNECT_NOW_PRESSED,

        // 5
        CONNECTED_TO_DEVICE,

        // 6
        CONNECTED_TO_OBD_DEVICE,

        // 7
        PROTOCOLS_PASSED,

        // 8
        CONNECTED_TO_ECU,

        // at any time
        QUIT_CLICKED,
            QUIT_CANCELLED,
            QUIT_COMMITTED,

        // back to 8
        SPEED_NON_0,

        // at any time
        TRIP_FINISHED
    }

    protected State currentState;

    // A consumer of analytics data which collects strings (events)
    protected Action1<String> sender;

    public AbstractAnalyzer(@NonNull Action1<String> sender) {
        this.sender = sender;

        // Restores the last persisted state, or starts at UNKNOWN when nothing is saved. A stored
        // name with no matching constant makes valueOf throw.
        String savedStateAsString = BradazoApp.getPreferences().getString("ANALYZER_STATE", State.UNKNOWN.name());
        currentState = State.valueOf(savedStateAsString);
    }


    /**
     * Only logs the rejected transition; currentState is left unchanged.
     */
    protected void processBadState(State wouldBe) {
        Log.e("[Analytics]:"+getClass().getSimpleName(), "Impossible to set "
                + wouldBe.name() + ", currentState = "+ currentState.name());
    }

    public State getCurrentState() {
        return currentState;
    }

    protected void setState(State newState) {
        // Memory is updated first and the write is applied asynchronously, so getCurrentState sees
        // the new value at once.
        currentState = newState;
        BradazoApp.getPreferences().edit().putString("ANALYZER_STATE", currentState.name()).apply();
    }
}
