/*
 * Holds a vehicle's vendor, model and modification as key-value pairs plus its year, mapped by
 * Gson names. It exposes only the value parts, and the short description joins whichever parts are
 * present.
 */
package pro.bradazo.carmonitor.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.api.entity.KeyValue;

public class AutoInfo {

    @SerializedName("vendor")
    private KeyValue vendor;

    @SerializedName("model")
    private KeyValue model;

    @SerializedName("modification")
    private KeyValue modification;

    @SerializedName("year")
    private Integer year;

    public AutoInfo(KeyValue vendor, KeyValue model, KeyValue modification, Integer year) {
        this.vendor = vendor;
        this.model = model;
        this.modification = modification;
        this.year = year;
    }

    @Nullable
    public String getVendor() {
        // Returns null when the pair itself is absent instead of failing.
        return vendor != null ? vendor.getValue() : null;
    }

    @Nullable
    public String getModel() {
        return model != null ? model.getValue() : null;
    }

    @Nullable
    public String getModification() {
        return modification != null ? modification.getValue() : null;
    }

    @Nullable
    public Integer getYear() {
        return year;
    }

    /**
     * Null parts are skipped, so a missing modification gives for example "Vendor, Model, 2015",
     * and all-null parts give an empty string.
     */
    public String getShortDescription() {
        List<String> infos = new ArrayList<>();
        if(getVendor() != null)
            infos.add(getVendor());

        if(getModel() != null)
            infos.add(getModel());

        if(getModification() != null)
            infos.add(getModification());

        if(getYear() != null)
            infos.add(getYear().toString());

        return TextUtils.join(", ", infos);
    }
}
