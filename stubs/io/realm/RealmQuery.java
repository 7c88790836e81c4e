// Stand-in for Realm Java 0.82's io.realm.RealmQuery (not the real library): conditions on the
// model's fields by name, read through reflection. Conditions in a row must all hold; or()
// starts an alternative; beginGroup()/endGroup() bracket a part of the query.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Filters a list of stored objects by conditions on fields that are read through reflection. Each
 * group holds alternatives, and each alternative is a list of conditions that must all hold. or()
 * opens a new alternative in the innermost open group, and findAll tests every object against the
 * outermost group.
 */
public class RealmQuery<E extends RealmObject> {
    private final List<E> source;
    private final ReentrantLock lock;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(List<E> source, ReentrantLock lock) {
        this.source = source;
        this.lock = lock;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(new FieldCondition(fieldName, value, true));
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return add(new FieldCondition(fieldName, value, true));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(new FieldCondition(fieldName, value, false));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return add(new FieldCondition(fieldName, value, false));
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        groups.pop();
        return this;
    }

    public RealmResults<E> findAll() {
        lock.lock();
        try {
            // The matches are gathered once, when findAll runs, unlike Realm, whose results follow
            // later writes to the store.
            List<E> rows = new ArrayList<>();
            for (E object : source) {
                if (groups.getLast().matches(object)) {
                    rows.add(object);
                }
            }
            return new RealmResults<>(source, lock, rows);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The first match, or null when nothing matches.
     */
    public E findFirst() {
        List<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /**
     * The largest value of the field among the matches, 0 when nothing matches.
     */
    public long maximumInt(String fieldName) {
        Long max = null;
        for (E object : findAll()) {
            long value = ((Number) value(object, fieldName)).longValue();
            if (max == null || value > max) {
                max = value;
            }
        }
        return max == null ? 0 : max;
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    static Object value(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass());
    }

    private interface Condition {
        boolean matches(Object object);
    }

    private static class FieldCondition implements Condition {
        private final String fieldName;
        private final Object value;
        private final boolean equal;

        FieldCondition(String fieldName, Object value, boolean equal) {
            this.fieldName = fieldName;
            this.value = value;
            this.equal = equal;
        }

        @Override
        public boolean matches(Object object) {
            Object fieldValue = value(object, fieldName);
            return (value == null ? fieldValue == null : value.equals(fieldValue)) == equal;
        }
    }

    private static class Group implements Condition {
        private final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override
        public boolean matches(Object object) {
            for (List<Condition> conditions : alternatives) {
                boolean all = true;
                for (Condition condition : conditions) {
                    all &= condition.matches(object);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
