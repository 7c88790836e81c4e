// Stand-in for Realm Java 0.82's io.realm.RealmList (not the real library). A list made by the
// store (a field of a stored object) is managed: like a real Realm list it stores a deep copy of
// every object added to it, so the caller's object stays apart from the stored one.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    boolean managed;

    public RealmList() {
    }

    @Override
    public boolean add(E object) {
        return super.add(managed ? Realm.copy(object) : object);
    }

    @Override
    public boolean addAll(Collection<? extends E> objects) {
        for (E object : objects) {
            add(object);
        }
        return !objects.isEmpty();
    }

    /**
     * The last element, or null when the list is empty.
     */
    public E last() {
        return isEmpty() ? null : get(size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this, new ReentrantLock());
    }
}
