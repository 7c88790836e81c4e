/*
 * Profile descriptor converted to and from org.json objects by hand using shared key constants.
 * Gson annotations also name four of its fields. generateProfileDescs parses an array element by
 * element, getJSON writes a descriptor back, and toString returns that JSON text.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

public class ProfileDesc {
    @SerializedName("isPay")
    private boolean isPay;
    @SerializedName("estimatedCost")
    private int estimatedCost;
    @SerializedName("fabricConsumption")
    private double fabricConsumption;

    @SerializedName("lastAverCons")
    private double lastAverCons;

    private long id;
    private String name;
    private String type;

    /**
     * Both getJSON and generateProfileDesc use these constants, so keys written and keys read
     * always agree.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String FABRIC_CONSUMPTION = "fabricConsumption";
    private static final String LAST_AVER_CONST = "lastAverCons";
    private static final String ISPAY = "isPay";
    private static final String ESTIMATED_COST = "estimatedCost";

    public ProfileDesc() {}

    public int getEstimatedCost() { return estimatedCost; }

    public boolean getIsPay() { return isPay; }
    public long getId() { return id; }
    public String getName() { return name; }
    public double getFabricConsumption() { return fabricConsumption; }
    public double getLastAverCons() { return lastAverCons; }

    @Override public String toString() {
        return getJSON().toString();
    }

    public JSONObject getJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ID, this.id);
            obj.put(NAME, this.name);
            // optDouble yields NaN for missing keys, and JSONObject rejects NaN with an exception,
            // so skipping NaN keeps the remaining keys from being lost.
            if (!Double.isNaN(this.fabricConsumption))
                obj.put(FABRIC_CONSUMPTION, this.fabricConsumption);
            if (!Double.isNaN(this.lastAverCons))
                obj.put(LAST_AVER_CONST, this.lastAverCons);
            // A null type is written as "bt".
            obj.put(TYPE, this.type == null ? "bt" : this.type);
            obj.put(ISPAY, this.isPay);
            obj.put(ESTIMATED_COST, this.estimatedCost);
        } catch (JSONException e) {
            Log.d(Constants.TAG, "ProfileDesc/getJSON exceprion");
        }
        return obj;
    }
    
    public static List<ProfileDesc> generateProfileDescs(JSONArray jsonArray) {
        ArrayList<ProfileDesc> result = new ArrayList<>();
        try {
            // An element that is not an object ends the loop, and the list holds only the
            // descriptors parsed before it.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject element = jsonArray.getJSONObject(i);
                result.add(generateProfileDesc(element));
            }
        } catch (JSONException e) {
            Log.d(Constants.TAG, "ProfileDesc/generateProfileDescs error");
            e.printStackTrace();
        }
        return result;
    }

    public static ProfileDesc generateProfileDesc(JSONObject element) {
        ProfileDesc tmp = new ProfileDesc();
        // Missing keys take the opt defaults: 0 for id and estimatedCost, false for isPay, and NaN
        // for the two consumption values.
        tmp.id = element.optLong(ID);
        tmp.name = element.optString(NAME);
        tmp.type = element.optString(TYPE);
        if (tmp.type == null)
            tmp.type = "bt";
        tmp.fabricConsumption = element.optDouble(FABRIC_CONSUMPTION);
        tmp.lastAverCons = element.optDouble(LAST_AVER_CONST);
        tmp.isPay = element.optBoolean(ISPAY);
        tmp.estimatedCost = element.optInt(ESTIMATED_COST);
        return tmp;
    }
}
