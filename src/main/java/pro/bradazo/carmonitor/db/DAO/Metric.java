package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

/**
 * Realm-persisted metric key: the server id of an indicator, or of a computed value.
 */
public class Metric extends RealmObject {

    private int id;

    public Metric() {
    }

    public Metric(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
