package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-persisted driving behavior (ACCELERATION, BRAKING or OVERSPEED) at a track point. The
 * time is taken from the point as it is, in ms.
 */
public class Behavior extends RealmObject {

    private Date t = new Date(0);
    private String type;
    private double lat;
    private double lon;

    public Behavior() {
    }

    public Behavior(Point point, String type) {
        this.t = new Date(point.getT());
        this.type = type;
        this.lat = point.getLat();
        this.lon = point.getLng();
    }

    public Date getT() {
        return t;
    }

    public String getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
