/*
 * Callback pair for delivering an updated Profile or GetUserInfo to a listener.
 */
package pro.bradazo.carmonitor.interfaces;

import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.models.Profile;

public interface ConfigInteractionInterface {
    void onProfileUpdated(Profile profile);
    void onUserInfoUpdated(GetUserInfo userInfo);
}
