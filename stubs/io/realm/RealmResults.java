// Stand-in for Realm Java 0.82's io.realm.RealmResults (not the real library): the objects a
// query found. clear() deletes them from the store, as in Realm.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> source;
    private final ReentrantLock lock;
    private final List<E> rows;

    RealmResults(List<E> source, ReentrantLock lock, List<E> rows) {
        this.source = source;
        this.lock = lock;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            source.removeAll(rows);
            rows.clear();
        } finally {
            lock.unlock();
        }
    }
}
