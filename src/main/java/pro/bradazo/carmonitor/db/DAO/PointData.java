package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

/**
 * Realm-persisted data of a track point: the relative fuel-rate level at that point.
 */
public class PointData extends RealmObject {

    private int cons;

    public PointData() {
    }

    public PointData(int cons) {
        this.cons = cons;
    }

    public int getCons() {
        return cons;
    }
}
