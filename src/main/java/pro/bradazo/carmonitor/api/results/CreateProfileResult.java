/*
 * Response to profile creation, carrying the new profile id and its fabricConsumption value.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

public class CreateProfileResult {
    @SerializedName("profileId")
    private String profileId;
    @SerializedName("fabricConsumption")
    private Double fabricConsumption;

    public String getProfileId() {
        return profileId;
    }

    /**
     * Returns 7.0 when the response omitted fabricConsumption, so callers always get a number
     * rather than null.
     */
    public double getFabricConsumption() {
        return fabricConsumption == null ? 7.0 : fabricConsumption;
    }
}
