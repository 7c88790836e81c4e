/*
 * Gson request body that carries a timestamped command string with a city id and name. Each field
 * is set once in the constructor and serialized under the key named in its annotation.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class StoCommand {
    @SerializedName("timestamp") private long timestamp;
    @SerializedName("command") private String command;
    /**
     * This is boxed, so callers can leave the city id null.
     */
    @SerializedName("cityId") private Integer cityId;
    @SerializedName("cityName") private String cityName;

    public StoCommand(long timestamp, String command, Integer cityId, String cityName) {
        this.timestamp = timestamp;
        this.command = command;
        this.cityId = cityId;
        this.cityName = cityName;
    }
}
