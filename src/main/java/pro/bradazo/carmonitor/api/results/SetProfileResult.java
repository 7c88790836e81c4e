/*
 * Response to saving a profile: its id, fabricConsumption and lastAverCons. Each is 0 when absent,
 * and unlike CreateProfileResult there is no 7.0 fallback.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

public class SetProfileResult {
    @SerializedName("profileId")
    private int profileId;
    @SerializedName("fabricConsumption")
    private double fabricConsumption;
    @SerializedName("lastAverCons")
    private double lastAverCons;

    public int getProfileId() {
        return profileId;
    }

    public double getFabricConsumption() {
        return fabricConsumption;
    }

    public double getLastAverCons() {
        return lastAverCons;
    }
}
