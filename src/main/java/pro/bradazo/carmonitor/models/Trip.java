/*
 * Persists one recorded trip as a Realm object: its timing, the connection protocol, mileage and
 * fuel totals, and several Realm lists of metric samples, track points, trouble codes and behavior
 * records. Every accessor reads or writes a field directly, with no checks or side effects.
 * Callers fill a Trip through the setters and read it back through the getters. The id field is
 * the Realm primary key, and the upload and optimization state are kept as separate fields beside
 * the recorded data.
 */
package pro.bradazo.carmonitor.models;

import android.support.annotation.NonNull;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.MetricData;
import pro.bradazo.carmonitor.db.DAO.Point;

public class Trip extends RealmObject{

    /**
     * Realm primary key, so two stored trips cannot share an id; callers must assign it through
     * setId before the object is stored.
     */
    @PrimaryKey
    private int id;

    private Date timeStart = new Date(0);
    private Date lastModified = new Date(0);
    private Date timeEnd = new Date(0);

    /**
     * The only reference field here with no default, so getProfileId returns null until
     * setProfileId is called.
     */
    private String profileId;

    private String protocol = "";
    private Date connected = new Date(0);
    private double mileage = 0.0;
    private double fuel = 0.0;

    /**
     * Each list starts empty instead of null, so a new unmanaged Trip can be appended to straight
     * away through its getter.
     */
    private RealmList<MetricData> metrics = new RealmList<>();
    private RealmList<Point> track = new RealmList<>();
    private RealmList<DTC> dtcs = new RealmList<>();
    private RealmList<DTC> pendingDTCs = new RealmList<>();
    private boolean uploaded = false;
    private int optimized = 0;
    private RealmList<Behavior> behaviors = new RealmList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @NonNull
    public Date getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    @NonNull
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    @NonNull
    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public double getFuel() {
        return fuel;
    }

    public void setFuel(double fuel) {
        this.fuel = fuel;
    }

    /**
     * Returns the field itself rather than a copy, so adding points to the returned list changes
     * this trip's track; the other list getters behave the same way.
     */
    public RealmList<Point> getTrack() {
        return track;
    }

    public void setTrack(RealmList<Point> track) {
        this.track = track;
    }

    public RealmList<MetricData> getMetrics() {
        return metrics;
    }

    public void setMetrics(RealmList<MetricData> metrics) {
        this.metrics = metrics;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Date getConnected() {
        return connected;
    }

    public void setConnected(Date connected) {
        this.connected = connected;
    }

    public int getOptimized() {
        return optimized;
    }

    public void setOptimized(int optimized) {
        this.optimized = optimized;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public RealmList<Behavior> getBehaviors() {
        return behaviors;
    }

    public void setBehaviors(RealmList<Behavior> behaviors) {
        this.behaviors = behaviors;
    }

    public RealmList<DTC> getDtcs() {
        return dtcs;
    }

    public void setDtcs(RealmList<DTC> dtcs) {
        this.dtcs = dtcs;
    }

    public RealmList<DTC> getPendingDTCs() {
        return pendingDTCs;
    }

    public void setPendingDTCs(RealmList<DTC> pendingDTCs) {
        this.pendingDTCs = pendingDTCs;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
