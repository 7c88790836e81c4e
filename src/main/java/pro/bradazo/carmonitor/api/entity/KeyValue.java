package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Id/name pair from the server lists (countries, cities, profiles, vehicle parts). The key is a
 * numeric id sent as a string; the value is the text shown to the user.
 */
public class KeyValue implements Serializable {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * List adapters and the chooser filter show and match this text.
     */
    @Override
    public String toString() {
        return value;
    }
}
