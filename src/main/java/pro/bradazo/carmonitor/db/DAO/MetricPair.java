package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

/**
 * Realm-persisted metric value v at time t, in ms since the trip start.
 */
public class MetricPair extends RealmObject {

    private long t;
    private double v;

    public MetricPair() {
    }

    public MetricPair(long t, double v) {
        this.t = t;
        this.v = v;
    }

    public long getT() {
        return t;
    }

    public double getV() {
        return v;
    }
}
