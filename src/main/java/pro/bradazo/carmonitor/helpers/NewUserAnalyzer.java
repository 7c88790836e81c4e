/*
 * Tracks a new user's progress through registration, profile setup, device connection and the
 * first trip, sending named event strings through the sender as each expected step arrives. Three
 * state machines run side by side: the main funnel, which uses currentState, setState and
 * processBadState from the base class; a banner flow held in cascoBannerState; and a troubles flow
 * held in troublesState. The banner and troubles states and two flags are written to the app
 * preferences on every change and read back in the constructor, so progress survives restarts.
 * Funnel methods pass the attempted target state to processBadState when called out of order,
 * while banner and troubles methods just ignore such calls. The vendor and year given when a
 * profile is added decide the "good" or "bad" part of later protocol event names.
 */
package pro.bradazo.carmonitor.helpers;

import android.support.annotation.NonNull;

import pro.bradazo.carmonitor.BradazoApp;

import rx.functions.Action1;

public class NewUserAnalyzer extends AbstractAnalyzer {
    /**
     * Preference keys. Renaming one drops the stored value, and the constructor then falls back to
     * its default.
     */
    private static final String CASCO_BANNER_STATE_KEY = "NEW_USER_ANALYZER_CASCO_BANNER";
    private static final String TROUBLES_STATE_KEY = "TROUBLES_STATE";
    /**
     * Flag that keeps the troubles-cleared event to a single send, even across restarts.
     */
    private static final String TROUBLES_CLEARED_SENT = "TROUBLES_CLEARED_SENT";
    /**
     * Becomes true on the first speedNon0 call, and connectedToECU resets it to false on a first
     * ECU connection. While it is true, out-of-order speedNon0 calls are not reported as bad
     * states.
     */
    private static final String SPEED_NON_0_RECEIVED_KEY = "NEW_USER_ANALYZER_SPEED_NON_0_RECEIVED";
    private static final String IS_GOOD_CAR_KEY = "NEW_USER_ANALYZER_IS_GOOD_CAR";

    private CascoBannerState cascoBannerState;
    private TroublesState troublesState;
    private boolean speedNon0Received;
    /**
     * Set only by profileAdded. It stays false, so events say "bad", until a profile has been
     * added.
     */
    private boolean isGoodCar;

    /**
     * Restores the persisted states and flags. The stored strings are enum constant names, and
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so
     * renaming or removing a constant breaks loading of values saved under the old name.
     */
    public NewUserAnalyzer(@NonNull Action1<String> sender) {
        super(sender);

        speedNon0Received = BradazoApp.getPreferences().getBoolean(SPEED_NON_0_RECEIVED_KEY, false);
        isGoodCar = BradazoApp.getPreferences().getBoolean(IS_GOOD_CAR_KEY, false);

        String cascoBannerStateAsString = BradazoApp.getPreferences().getString(CASCO_BANNER_STATE_KEY, CascoBannerState.UNKNOWN.name());
        cascoBannerState = CascoBannerState.valueOf(cascoBannerStateAsString);

        String troublesStateAsString = BradazoApp.getPreferences().getString(TROUBLES_STATE_KEY, TroublesState.UNKNOWN.name());
        troublesState = TroublesState.valueOf(troublesStateAsString);
    }

    /**
     * Keeps the field and the stored preference in step. apply() writes asynchronously, but the
     * in-memory field is already updated for later calls.
     */
    private void setCascoBannerState(CascoBannerState cascoBannerState) {
        this.cascoBannerState = cascoBannerState;
        BradazoApp.getPreferences().edit().putString(CASCO_BANNER_STATE_KEY, cascoBannerState.name()).apply();
    }

    /**
     * TROUBLES_CLEARED is never stored, and the field keeps its previous value. Clearing only
     * sends its event once, guarded by the preference flag, so the troubles flow can still move on
     * and be cleared again without sending a second event.
     */
    private void setTroublesState(TroublesState troublesState) {
        if (troublesState == TroublesState.TROUBLES_CLEARED) {
            if (!BradazoApp.getPreferences().getBoolean(TROUBLES_CLEARED_SENT, false)) {
                sender.call("nu_troubles_cleared_v1");
                BradazoApp.getPreferences().edit().putBoolean(TROUBLES_CLEARED_SENT, true).apply();
            }
        } else {
            this.troublesState = troublesState;
            BradazoApp.getPreferences().edit().putString(TROUBLES_STATE_KEY, troublesState.name()).apply();
        }
    }

    private void saveSpeedNon0Received(boolean speedNon0Received) {
        this.speedNon0Received = speedNon0Received;
        BradazoApp.getPreferences().edit().putBoolean(SPEED_NON_0_RECEIVED_KEY, speedNon0Received).apply();
    }

    private void saveIsGoodCar(boolean isGoodCar) {
        this.isGoodCar = isGoodCar;
        BradazoApp.getPreferences().edit().putBoolean(IS_GOOD_CAR_KEY, isGoodCar).apply();
    }

    /**
     * First funnel step, accepted only from the initial UNKNOWN state.
     */
    public void registrationStarted() {
        if (currentState == State.UNKNOWN) {
            sender.call("nu_registration_started_v1");
            setState(State.REGISTRATION_STARTED);
        } else {
            processBadState(State.REGISTRATION_STARTED);
        }
    }

    public void registrationOk() {
        if (currentState == State.REGISTRATION_STARTED) {
            sender.call("nu_registration_ok_v1");
            setState(State.REGISTRATION_OK);
        } else {
            processBadState(State.REGISTRATION_OK);
        }
    }

    /**
     * CASCO_INTERESTED and CASCO_NOT_INTERESTED can be reached either from here (after
     * registration) or from the wizard (after a profile is added). Later steps accept them without
     * checking which path led there.
     */
    public void cascoInterestFromAddProfile() {
        if (currentState == State.REGISTRATION_OK) {
            sender.call("nu_cas_int_from_add_v1");
            setState(State.CASCO_INTERESTED);
        } else {
            processBadState(State.CASCO_INTERESTED);
        }
    }

    public void cascoNotInterestFromAddProfile() {
        if (currentState == State.REGISTRATION_OK) {
            sender.call("nu_cas_not_int_from_add_v1");
            setState(State.CASCO_NOT_INTERESTED);
        } else {
            processBadState(State.CASCO_NOT_INTERESTED);
        }
    }

    /**
     * The good-car flag is computed and saved before the event and the state change.
     * Integer.parseInt throws NumberFormatException for a null or non-numeric year, and then
     * nothing is saved or sent. A year of "0" parses to 0 and counts as a good car.
     */
    public void profileAdded(String vendor, String year) {
        if (currentState == State.REGISTRATION_OK
                || currentState == State.CASCO_INTERESTED
                || currentState == State.CASCO_NOT_INTERESTED) {
            saveIsGoodCar(checkIsGoodCar(vendor, Integer.parseInt(year)));

            sender.call("nu_profile_added_v1");
            setState(State.PROFILE_ADDED);
        } else {
            processBadState(State.PROFILE_ADDED);
        }
    }

    public void cascoInterestFromWizard() {
        if (currentState == State.PROFILE_ADDED) {
            sender.call("nu_cas_int_from_wiz_v1");
            setState(State.CASCO_INTERESTED);
        } else {
            processBadState(State.CASCO_INTERESTED);
        }
    }

    public void cascoNotInterestFromWizard() {
        if (currentState == State.PROFILE_ADDED) {
            sender.call("nu_cas_not_int_from_wiz_v1");
            setState(State.CASCO_NOT_INTERESTED);
        } else {
            processBadState(State.CASCO_NOT_INTERESTED);
        }
    }

    /**
     * Accepts CASCO_INTERESTED reached by either path, including the add-profile one that skipped
     * PROFILE_ADDED.
     */
    public void cascoPhoneEnteredFromWizard(boolean isFromConfig) {
        if (currentState == State.CASCO_INTERESTED) {
            // As on the banner, a phone taken from the settings sends the auto event.
            if (isFromConfig) {
                sender.call("nu_cas_phone_auto_from_wiz_v1");
            } else {
                sender.call("nu_cas_phone_ent_from_wiz_v1");
            }
            setState(State.CASCO_PHONE_ENTERED);
        } else {
            processBadState(State.CASCO_PHONE_ENTERED);
        }
    }

    public void cascoPhoneCancelledFromWizard() {
        if (currentState == State.CASCO_INTERESTED) {
            sender.call("nu_cas_phone_canc_from_wiz_v1");
            setState(State.CASCO_PHONE_CANCELLED);
        } else {
            processBadState(State.CASCO_PHONE_CANCELLED);
        }
    }

    public void ageAndExperienceEnteredFromWizard() {
        if (currentState == State.CASCO_PHONE_ENTERED) {
            sender.call("nu_age_exp_ent_wiz_1");
            setState(State.AGE_EXP_ENTERED);
        } else {
            processBadState(State.AGE_EXP_ENTERED);
        }
    }

    public void ageAndExperienceSkippedFromWizard() {
        if (currentState == State.CASCO_PHONE_ENTERED) {
            sender.call("nu_age_exp_skip_wiz_1");
            setState(State.AGE_EXP_SKIPPED);
        } else {
            processBadState(State.AGE_EXP_SKIPPED);
        }
    }

    /**
     * The wizard can end after any of its terminal branches, or right after the profile is added
     * if the wizard steps were never taken.
     */
    public void wizardCompleted() {
        if (currentState == State.PROFILE_ADDED
                || currentState == State.AGE_EXP_ENTERED
                || currentState == State.AGE_EXP_SKIPPED
                || currentState == State.CASCO_PHONE_CANCELLED
                || currentState == State.CASCO_NOT_INTERESTED) {
            sender.call("nu_wizard_completed_v1");
            setState(State.WIZARD_COMPLETED);
        } else {
            processBadState(State.WIZARD_COMPLETED);
        }
    }

    /**
     * Shows the banner event at most once: only while the banner state is still UNKNOWN, and only
     * when the funnel has started but the trip has not yet finished.
     */
    public void cascoShowBanner() {
        if (currentState != State.UNKNOWN) {
            if (currentState != State.TRIP_FINISHED) {
                if (cascoBannerState == CascoBannerState.UNKNOWN) {
                    sender.call("nu_casban_show_v1");
                    setCascoBannerState(CascoBannerState.CASCO_SHOW);
                }
            }
        }
    }

    public void cascoInterestFromBanner() {
        if (cascoBannerState == CascoBannerState.CASCO_SHOW) {
            sender.call("nu_casban_int_v1");
            setCascoBannerState(CascoBannerState.CASCO_INTEREST);
        }
    }

    public void cascoPhoneEnterShowFromBanner() {
        if (cascoBannerState == CascoBannerState.CASCO_INTEREST) {
            sender.call("nu_casban_phone_show_v1");
            setCascoBannerState(CascoBannerState.CASCO_PHONE_SHOW);
        }
    }

    /**
     * A phone may be entered either from the phone screen or directly from the interest state.
     * Both paths end in CASCO_LAST_STATE, after which no banner method does anything.
     */
    public void cascoPhoneEnteredFromBanner(boolean isFromConfig) {
        if (cascoBannerState == CascoBannerState.CASCO_PHONE_SHOW
                || cascoBannerState == CascoBannerState.CASCO_INTEREST) {
            if (isFromConfig) {
                sender.call("nu_casban_phone_auto_v1");
            } else {
                sender.call("nu_casban_phone_ent_v1");
            }

            setCascoBannerState(CascoBannerState.CASCO_LAST_STATE);
        }
    }

    /**
     * Cancelling leads to the cancel-description state, and sending or closing that description
     * ends in the last state as well.
     */
    public void cascoPhoneCancelledFromBanner() {
        if (cascoBannerState == CascoBannerState.CASCO_PHONE_SHOW) {
            sender.call("nu_casban_phone_canc_v1");
            setCascoBannerState(CascoBannerState.CASCO_PHONE_CANCELLED);
        }
    }

    public void cascoPhoneCancelledDescrFromBannerShow() {
        if (cascoBannerState == CascoBannerState.CASCO_PHONE_CANCELLED) {
            sender.call("nu_casban_ph_desc_show_v1");
            setCascoBannerState(CascoBannerState.CASCO_PHONE_CANCEL_DESCR_SHOW);
        }
    }

    public void cascoPhoneCancelledDescrSent() {
        // Accepted from the description-shown state. Once the description is shown, sending or
        // closing it reaches the last state.
        if (cascoBannerState == CascoBannerState.CASCO_PHONE_CANCEL_DESCR_SHOW) {
            sender.call("nu_casban_ph_desc_sent_v1");
            setCascoBannerState(CascoBannerState.CASCO_LAST_STATE);
        }
    }

    public void cascoPhoneCancelDescrClosed() {
        if (cascoBannerState == CascoBannerState.CASCO_PHONE_CANCEL_DESCR_SHOW) {
            sender.call("nu_casban_ph_desc_canc_v1");
            setCascoBannerState(CascoBannerState.CASCO_LAST_STATE);
        }
    }

    /**
     * The not-interested branch runs in parallel with the phone branch: explain shown, then
     * explained or cancelled, both ending in CASCO_LAST_STATE.
     */
    public void cascoNotInterestFromBanner() {
        if (cascoBannerState == CascoBannerState.CASCO_SHOW) {
            sender.call("nu_casban_not_int_v1");
            setCascoBannerState(CascoBannerState.CASCO_NOT_INTEREST);
        }
    }

    public void cascoExplainFromBannerShow() {
        if (cascoBannerState == CascoBannerState.CASCO_NOT_INTEREST) {
            sender.call("nu_casban_exp_show_v1");
            setCascoBannerState(CascoBannerState.CASCO_NOT_INTEREST_DESCR_SHOW);
        }
    }

    public void cascoExplained() {
        if (cascoBannerState == CascoBannerState.CASCO_NOT_INTEREST_DESCR_SHOW) {
            sender.call("nu_casban_explained_v1");
            setCascoBannerState(CascoBannerState.CASCO_LAST_STATE);
        }
    }

    public void cascoExplainCancelled() {
        if (cascoBannerState == CascoBannerState.CASCO_NOT_INTEREST_DESCR_SHOW) {
            sender.call("nu_casban_exp_cancelled_v1");
            setCascoBannerState(CascoBannerState.CASCO_LAST_STATE);
        }
    }

    /**
     * Accepts PROFILE_ADDED too, so the user can connect without finishing the wizard.
     */
    public void connectNowPressed() {
        if (currentState == State.WIZARD_COMPLETED || currentState == State.PROFILE_ADDED) {
            sender.call("nu_connect_now_pressed_v1");
            setState(State.CONNECT_NOW_PRESSED);
        } else {
            processBadState(State.CONNECT_NOW_PRESSED);
        }
    }

    public void connectedToDevice() {
        // Accepts WIZARD_COMPLETED as well as CONNECT_NOW_PRESSED, so a connection is counted even
        // if connect was never pressed.
        if (currentState == State.CONNECT_NOW_PRESSED || currentState == State.WIZARD_COMPLETED) {
            sender.call("nu_connected_to_device_v1");
            setState(State.CONNECTED_TO_DEVICE);
        } else {
            processBadState(State.CONNECTED_TO_DEVICE);
        }
    }

    public void connectedToOBDDevice() {
        if (currentState == State.CONNECTED_TO_DEVICE) {
            sender.call("nu_connected_to_obd_device_v1");
            setState(State.CONNECTED_TO_OBD_DEVICE);
        } else {
            processBadState(State.CONNECTED_TO_OBD_DEVICE);
        }
    }

    /**
     * Sends the shared "connected_to_ecu_or_protocols_passed" event, which connectedToECU also
     * sends, then builds names from the car flag. For a good car with onlyTimeouts set, three
     * events go out in order: the shared one, "nu_only_timeouts_on_detecting_good_v1" and
     * "nu_protocols_passed_good_v1".
     */
    public void protocolsPassedWithoutDetecting(boolean onlyTimeouts) {
        if (currentState == State.CONNECTED_TO_OBD_DEVICE) {
            sender.call("nu_connected_to_ecu_or_protocols_passed_v1");
            if (onlyTimeouts) {
                sender.call("nu_only_timeouts_on_detecting_" + getGoodOrBadCarString() + "_v1");
            }
            sender.call("nu_protocols_passed_" + getGoodOrBadCarString() + "_v1");
            setState(State.PROTOCOLS_PASSED);
        } else {
            processBadState(State.PROTOCOLS_PASSED);
        }
    }

    /**
     * Two accepted paths. A first connection from CONNECTED_TO_OBD_DEVICE also sends the shared
     * event and resets the speed flag. A late connection after PROTOCOLS_PASSED sends only its own
     * event, so the shared event is not counted twice for that user.
     */
    public void connectedToECU() {
        boolean failed = false;
        if (currentState == State.CONNECTED_TO_OBD_DEVICE) {
            sender.call("nu_connected_to_ecu_v1");
            sender.call("nu_connected_to_ecu_or_protocols_passed_v1");
            saveSpeedNon0Received(false);
            setState(State.CONNECTED_TO_ECU);
        } else if (currentState == State.PROTOCOLS_PASSED) {
            sender.call("nu_connected_after_fail_v1");
            setState(State.CONNECTED_TO_ECU);
        } else {
            failed = true;
            processBadState(State.CONNECTED_TO_ECU);
        }

        // The failed flag keeps a rejected call from starting the troubles flow. The flow starts
        // only from UNKNOWN, so later reconnections leave a troubles flow already in progress
        // alone.
        if (!failed && troublesState == TroublesState.UNKNOWN) {
            setTroublesState(TroublesState.CONNECTED_TO_ECU);
        }
    }

    /**
     * Only sends an event and never changes or reports state. It is ignored in any state other
     * than the two checked here.
     */
    public void detectedWithoutTimingsStandard() {
        if (currentState == State.CONNECTED_TO_DEVICE) {
            sender.call("nu_wtht_tmngs_stndrd_v1");
        } else if (currentState == State.PROTOCOLS_PASSED) {
            sender.call("nu_wtht_tmngs_stndrd_fail_v1");
        }
    }

    public void detectedWithoutTimingsNonStandard() {
        if (currentState == State.CONNECTED_TO_DEVICE) {
            sender.call("nu_wtht_tmngs_non_stndrd_v1");
        } else if (currentState == State.PROTOCOLS_PASSED) {
            sender.call("nu_wtht_tmngs_non_stndrd_fail_v1");
        }
    }

    /**
     * Found and pending may follow each other in either order, so both an event and a state change
     * happen on each switch between them.
     */
    public void troublesFound() {
        if (troublesState == TroublesState.CONNECTED_TO_ECU
                || troublesState == TroublesState.PENDING_TROUBLES_FOUND) {
            sender.call("nu_troubles_found_v1");
            setTroublesState(TroublesState.TROUBLES_FOUND);
        }
    }

    public void pendingTroublesFound() {
        if (troublesState == TroublesState.CONNECTED_TO_ECU
                || troublesState == TroublesState.TROUBLES_FOUND) {
            sender.call("nu_pend_troubles_found_v1");
            setTroublesState(TroublesState.PENDING_TROUBLES_FOUND);
        }
    }

    public void troublesShown() {
        if (troublesState == TroublesState.TROUBLES_FOUND
                || troublesState == TroublesState.PENDING_TROUBLES_FOUND) {
            sender.call("nu_troubles_shown_v1");
            setTroublesState(TroublesState.TROUBLES_SHOWN);
        }
    }

    public void troublesHelpOpened() {
        if (troublesState == TroublesState.TROUBLES_SHOWN) {
            sender.call("nu_troubles_help_opened_v1");
            setTroublesState(TroublesState.TROUBLES_HELP_OPENED);
        }
    }

    public void troublesHelpSent() {
        if (troublesState == TroublesState.TROUBLES_HELP_OPENED) {
            sender.call("nu_troubles_help_sent_v1");
            setTroublesState(TroublesState.TROUBLES_HELP_SENT);
        }
    }

    /**
     * Sends no event of its own. setTroublesState sends the cleared event the first time only, and
     * later calls have no effect.
     */
    public void troublesCleared() {
        if (troublesState == TroublesState.TROUBLES_HELP_SENT
                || troublesState == TroublesState.TROUBLES_SHOWN
                || troublesState == TroublesState.TROUBLES_HELP_OPENED
                || troublesState == TroublesState.TROUBLES_FOUND
                || troublesState == TroublesState.PENDING_TROUBLES_FOUND) {
            setTroublesState(TroublesState.TROUBLES_CLEARED);
        }
    }

    public void quitClicked() {
        if (currentState == State.CONNECTED_TO_ECU) {
            sender.call("nu_quit_clicked_v1");
            setState(State.QUIT_CLICKED);
        } else {
            processBadState(State.QUIT_CLICKED);
        }
    }

    public void quitCancelled() {
        if (currentState == State.QUIT_CLICKED) {
            sender.call("nu_quit_cancelled_v1");
            setState(State.QUIT_CANCELLED);
        } else {
            processBadState(State.QUIT_CANCELLED);
        }
    }

    public void quitCommitted() {
        if (currentState == State.QUIT_CLICKED) {
            sender.call("nu_quit_committed_v1");
            setState(State.QUIT_COMMITTED);
        } else {
            processBadState(State.QUIT_COMMITTED);
        }
    }

    /**
     * Also accepted after a quit was clicked or cancelled. The cancelled case adds a second event,
     * which has no "_v1" suffix.
     */
    public void speedNon0() {
        if (currentState == State.CONNECTED_TO_ECU
                || currentState == State.QUIT_CLICKED
                || currentState == State.QUIT_CANCELLED) {
            sender.call("nu_speed_non_0_v1");
            if (currentState == State.QUIT_CANCELLED) {
                sender.call("nu_speed_non_0_after_quit_cancelled");
            }
            setState(State.SPEED_NON_0);
        } else if (!speedNon0Received) {
            processBadState(State.SPEED_NON_0);
        }
        saveSpeedNon0Received(true);
    }

    public void tripFinished() {
        if (currentState == State.SPEED_NON_0) {
            sender.call("nu_trip_finished_v1");
            setState(State.TRIP_FINISHED);
        } else {
            processBadState(State.TRIP_FINISHED);
        }
    }

    private String getGoodOrBadCarString() {
        return isGoodCar ? "good" : "bad";
    }

    /**
     * Defaults to good. A null vendor, a zero year, or a vendor not listed below all return true.
     * The vendor is lowercased and all spaces are removed before matching, so "Land Rover" becomes
     * "landrover". A car is bad when its year is under that vendor's threshold; for example
     * "Ford", 1997 gives 1997 < 1998, so false.
     */
    private boolean checkIsGoodCar(String vendor, int year) {
        boolean isGood = true;
        if (vendor == null || year == 0) {
            return isGood;
        }

        switch (vendor.toLowerCase().replaceAll(" ", "")) {
            // Unlike the other vendors, this one uses <=, so its threshold year itself counts as
            // bad: 2003 gives false, 2004 gives true.
            case "volvo":
                if (year <= 2003)
                    isGood = false;
                break;
            case "toyota":
                if (year < 1999)
                    isGood = false;
                break;
            case "volkswagen":
                if (year < 2001)
                    isGood = false;
                break;
            case "bmw":
                if (year < 2001)
                    isGood = false;
                break;
            case "ford":
                if (year < 1998)
                    isGood = false;
                break;
            case "nissan":
                if (year < 2002)
                    isGood = false;
                break;
            case "honda":
                if (year < 2002)
                    isGood = false;
                break;
            case "chevrolet":
                if (year < 2001)
                    isGood = false;
                break;
            case "mazda":
                if (year < 2000)
                    isGood = false;
                break;
            case "peugeot":
                if (year < 2001)
                    isGood = false;
                break;
            case "mercedes":
                if (year < 1998)
                    isGood = false;
                break;
            case "mitsubishi":
                if (year < 2000)
                    isGood = false;
                break;
            case "subaru":
                if (year < 2000)
                    isGood = false;
                break;
            case "opel":
                if (year < 2001)
                    isGood = false;
                break;
            case "seat":
                if (year < 2001)
                    isGood = false;
                break;
            case "skoda":
                if (year < 2001)
                    isGood = false;
                break;
            case "suzuki":
                if (year < 2001)
                    isGood = false;
                break;
            case "renault":
                if (year < 2000)
                    isGood = false;
                break;
            case "smart":
                if (year < 2001)
                    isGood = false;
                break;
            case "hyundai":
                if (year < 2000)
                    isGood = false;
                break;
            case "saab":
                if (year < 1998)
                    isGood = false;
                break;
            case "mini":
                if (year < 2001)
                    isGood = false;
                break;
            case "jaguar":
                if (year < 1999)
                    isGood = false;
                break;
            case "porsche":
                if (year < 1999)
                    isGood = false;
                break;
            case "kia":
                if (year < 2001)
                    isGood = false;
                break;
            case "jeep":
                if (year < 1999)
                    isGood = false;
                break;
            case "landrover":
                if (year < 1998)
                    isGood = false;
                break;
            case "citroen":
                if (year < 2001)
                    isGood = false;
                break;
            case "fiat":
                if (year < 2000)
                    isGood = false;
                break;
            case "vaz":
            // The Latin and Cyrillic spellings share one case through fall-through, so either
            // spelling gives the same result.
            case "ваз":
                if (year < 2004)
                    isGood = false;
                break;
            case "gaz":
            case "газ"://на всякий случай и русская тоже
                if (year < 2007)
                    isGood = false;
                break;
        }
        return isGood;
    }


    /**
     * Order here does not affect persistence, since names rather than ordinals are stored. Once
     * the state reaches CASCO_LAST_STATE, no banner method accepts further calls.
     */
    private enum CascoBannerState {
        UNKNOWN, CASCO_SHOW, CASCO_INTEREST, CASCO_NOT_INTEREST, CASCO_NOT_INTEREST_DESCR_SHOW,
        CASCO_PHONE_SHOW, CASCO_PHONE_CANCELLED, CASCO_PHONE_CANCEL_DESCR_SHOW, CASCO_LAST_STATE
    }

    /**
     * TROUBLES_CLEARED is handled inside setTroublesState and is never stored or held in the
     * field.
     */
    private enum TroublesState {
        UNKNOWN, CONNECTED_TO_ECU, TROUBLES_FOUND, PENDING_TROUBLES_FOUND, TROUBLES_SHOWN, TROUBLES_HELP_OPENED, TROUBLES_HELP_SENT,
        TROUBLES_CLEARED
    }
}
