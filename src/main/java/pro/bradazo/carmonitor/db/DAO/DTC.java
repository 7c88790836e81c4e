package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

/**
 * Realm-persisted trouble codes read at one moment: t is the time in ms, v the codes joined with
 * commas, e.g. "P0101,P0300".
 */
public class DTC extends RealmObject {

    private long t;
    private String v;

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
