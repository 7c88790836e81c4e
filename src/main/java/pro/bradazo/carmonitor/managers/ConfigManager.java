/*
 * Decides from stored config whether the profile or the user info should be refreshed. Through the
 * interface callbacks it writes fetched vehicle data and user details back into config, where
 * other code such as FuelRateCalculator reads the fuel type.
 */
package pro.bradazo.carmonitor.managers;

import android.text.TextUtils;

import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.interfaces.ConfigInteractionInterface;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.models.Vehicle;

public class ConfigManager implements ConfigInteractionInterface {
    public static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * The config reference is taken once, when the instance is created.
     */
    private Config config = BradazoApp.getConfig();


    public boolean needToUpdateProfile() {
        String profileID = config.loadProfileId();
        Vehicle.Transmission transmission = config.loadTransmission();
        Integer fuelTank = config.loadFuelTank();

        // True only when a non-empty profile id is stored but the transmission or the fuel tank is
        // still missing.
        return profileID != null && !profileID.isEmpty() && (transmission == null || fuelTank == null);
    }

    public boolean needToUpdateUserInfo() {
        boolean isValid = false;
        String userEmail;

        long user_id = config.loadUserID();

        // A user id of -1 means no user is stored, so no refresh is requested.
        if (user_id != -1) {
            userEmail = config.loadUserEmail();

            // A refresh is needed only when no email is stored and the user did not sign in by
            // phone.
            if (TextUtils.isEmpty(userEmail) && !config.loadIsAuthByPhone()) {
                isValid = true;
            }
        }

        return isValid;
    }


    @Override
    public void onProfileUpdated(Profile profile) {
        if (profile != null) {
            Log.d(Constants.TAG, TAG + ":onProfileUpdated() - profile=" + profile);
            Vehicle vehicle = profile.getVehicle();
            Log.d(Constants.TAG, TAG + ":onProfileUpdated() - vehicle=" + vehicle);
            if (vehicle != null) {
                // The fuel tank value is cast to int, dropping any fraction; saving it together
                // with the transmission satisfies needToUpdateProfile.
                config.saveFuelTank((int)vehicle.getFuelTank());
                config.saveFuelType(vehicle.getFuelType());
                config.saveTransmission(vehicle.getTransmission());
            }
        }
    }

    @Override
    public void onUserInfoUpdated(GetUserInfo userInfo) {
        if (userInfo != null) {
            Log.d(TAG, ":onUserInfoUpdated()");

            // Null fields are skipped, so previously stored email and login are kept.
            if (userInfo.getEmail() != null) {
                BradazoApp.getConfig().saveUserEmail(userInfo.getEmail());
            }

            if (userInfo.getLogin() != null) {
                BradazoApp.getConfig().saveUsername(userInfo.getLogin());
            }
        }
    }
}
