/*
 * User profile model mapped by Gson, with display fields, scores, fuel statistics and an optional
 * vehicle. ConfigManager reads the vehicle from it to store tank size, fuel type and transmission.
 * getCacheTag and CACHE_DURATION_TIME give a per-profile cache key and lifetime.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Currency;

public class Profile {
    public static final String TAG = Profile.class.getSimpleName();
    /**
     * Equals 600000, which is ten minutes when read as milliseconds.
     */
    public static final long CACHE_DURATION_TIME = 10 * 60 * 1000;

    @SerializedName("profileId")
    private long profileId = 0;

    @SerializedName("userId")
    private long userId = 0;

    /**
     * Fields without an annotation use their own names as JSON keys.
     */
    private String avatar = "";
    private String login = "";
    private String hometown = "";
    private String fullname = "";

    @SerializedName("cityId")
    private long cityId = 0;

    @SerializedName("countryId")
    private long countryId = 0;

    private double economy = 0;
    private double safety = 0;

    /**
     * The JSON key averageCons lands in fuelRate, kept as text rather than a number.
     */
    @SerializedName("averageCons")
    private String fuelRate = "";

    /**
     * The JSON key monthMoney lands in fuelMoney, also kept as text.
     */
    @SerializedName("monthMoney")
    private String fuelMoney = "";

    @SerializedName("monthFuel")
    private double monthFuel;

    /**
     * There is no setter, so only deserialization fills the currency.
     */
    private Currency currency;

    /**
     * May be null; ConfigManager checks for this before reading it.
     */
    @SerializedName("vehicle")
    private Vehicle vehicle;


    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public double getEconomy() {
        return economy;
    }

    /**
     * The setter takes a long, so values set this way are whole numbers, while deserialized values
     * may carry fractions; setSafety behaves the same way.
     */
    public void setEconomy(long economy) {
        this.economy = economy;
    }

    public double getSafety() {
        return safety;
    }

    public void setSafety(long safety) {
        this.safety = safety;
    }

    public String getFuelRate() {
        return fuelRate;
    }

    public void setFuelRate(String fuelRate) {
        this.fuelRate = fuelRate;
    }

    public String getFuelMoney() {
        return fuelMoney;
    }

    public void setFuelMoney(String fuelMoney) {
        this.fuelMoney = fuelMoney;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public double getMonthFuel() {
        return monthFuel;
    }

    public void setMonthFuel(double monthFuel) {
        this.monthFuel = monthFuel;
    }

    public Currency getCurrency() {
        return currency;
    }


    /**
     * Builds a per-profile key; for example, profile 42 gives "Profile_42".
     */
    public static String getCacheTag(long profileId) {
        return TAG + "_" + profileId;
    }

    @Override public String toString() {
        // The output includes the vehicle's own toString and is what ConfigManager writes to the
        // log.
        return "Profile{" +
                "avatar='" + avatar + '\'' +
                ", profileId=" + profileId +
                ", userId=" + userId +
                ", login='" + login + '\'' +
                ", hometown='" + hometown + '\'' +
                ", fullname='" + fullname + '\'' +
                ", cityId=" + cityId +
                ", countryId=" + countryId +
                ", economy=" + economy +
                ", safety=" + safety +
                ", fuelRate='" + fuelRate + '\'' +
                ", fuelMoney='" + fuelMoney + '\'' +
                ", monthFuel=" + monthFuel +
                ", currency=" + currency +
                ", vehicle=" + vehicle +
                '}';
    }
}
