/*
 * Request body for updating user settings. Only email, fuel price, currency and city id have
 * setters, so login and password have no way to be filled through this class.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

public class PutUserInfo {
    private String login;
    private String email;
    private String password;
    /**
     * Sent as city_id, unlike the cityId key that LoginResult reads.
     */
    @SerializedName("city_id")
    private Integer cityId;
    /**
     * The currency is sent as a string, not as the Currency object that GetUserInfo receives.
     */
    private String currency;
    @SerializedName("fuel_price")
    private Double fuelPrice;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFuelPrice(Double fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }
}
