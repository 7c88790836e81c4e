/*
 * Holds one diagnostic trouble code, filled from JSON by Gson through the @SerializedName fields
 * plus the appearance and clearing dates. Every String and Date getter replaces a null field with
 * an empty string or the epoch, so callers never receive null from them. A pending flag marks
 * whether the code was reported as pending rather than stored.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class TroubleCode {
    private Date appeared;
    private Date cleared;
    @SerializedName("causes")
    private String causes;
    @SerializedName("code")
    private String code;
    /**
     * The JSON key "descriptionExtended" fills description, while the key "description" fills
     * title below; keep this crossed mapping in mind when matching server fields.
     */
    @SerializedName("descriptionExtended")
    private String description;
    @PrimaryKey
    private int id;
    @SerializedName("solutions")
    private String solutions;
    @SerializedName("symptoms")
    private String symptoms;
    @SerializedName("description")
    private String title;

    /**
     * Marked transient, so Gson neither writes nor reads it and a freshly parsed code always has
     * it false until setIsPendingCode or the two-argument constructor sets it.
     */
    private transient boolean isPendingCode;

    public TroubleCode() {

    }

    /**
     * Builds a code known only by its string, with every other field left null, so the getters
     * return "" or the epoch for them.
     */
    public TroubleCode(String code, boolean isPendingCode) {
        this.code = code;
        this.isPendingCode = isPendingCode;
    }

    /**
     * Falls back to new Date(0) when unset; a new Date object is returned on each such call, so
     * the fallback is never shared.
     */
    public Date getAppeared() {
        return appeared == null ? new Date(0) : appeared;
    }

    public void setAppeared(Date appeared) {
        this.appeared = appeared;
    }

    public Date getCleared() {
        return cleared == null ? new Date(0) : cleared;
    }

    public void setCleared(Date cleared) {
        this.cleared = cleared;
    }

    public String getCauses() {
        return causes == null ? "" : causes;
    }

    public void setCauses(String causes) {
        this.causes = causes;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSolutions() {
        return solutions == null ? "" : solutions;
    }

    public void setSolutions(String solutions) {
        this.solutions = solutions;
    }

    public String getSymptoms() {
        return symptoms == null ? "" : symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPendingCode() {
        return isPendingCode;
    }

    public void setIsPendingCode(boolean isPendingCode) {
        this.isPendingCode = isPendingCode;
    }
}
