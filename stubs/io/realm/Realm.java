// Stand-in for Realm Java 0.82's io.realm.Realm (not the real library): a small store of the
// app's own model objects, one per configuration file, kept in memory and written to that file
// (Java serialization) on every commit, so the data survives a restart. Like Realm it stores deep
// copies, hands out the stored (live) objects from queries, and lets one thread write at a time.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Opens the store of the configuration's file, reading the file on the first open. A store
     * at a lower schema version than the configuration asks for goes through its migration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (stores) {
            store = stores.get(configuration.getPath());
            if (store == null) {
                store = new Store(configuration.getFile(), configuration.getSchemaVersion());
                stores.put(configuration.getPath(), store);
            }
        }
        Realm realm = new Realm(store);
        if (store.version < configuration.getSchemaVersion() && configuration.getMigration() != null) {
            realm.beginTransaction();
            configuration.getMigration().execute(realm, store.version);
            store.version = configuration.getSchemaVersion();
            realm.commitTransaction();
        }
        return realm;
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (stores) {
            stores.remove(configuration.getPath());
            return configuration.getFile().delete();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.table(clazz), store.lock);
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copyToRealmOrUpdate(object);
    }

    /**
     * Stores a deep copy of the object, in place of a stored one with the same @PrimaryKey.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E copy = copy(object);
        store.lock.lock();
        try {
            List<E> table = store.table((Class<E>) object.getClass());
            for (Field field : fields(object.getClass())) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    Object key = field.get(copy);
                    for (int i = table.size() - 1; i >= 0; i--) {
                        if (key.equals(field.get(table.get(i)))) {
                            table.remove(i);
                        }
                    }
                }
            }
            table.add(copy);
            return copy;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * Stores every object of the JSON array.
     */
    public <E extends RealmObject> void createAllFromJson(Class<E> clazz, InputStream in) throws IOException {
        List<E> objects = new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                TypeToken.getParameterized(List.class, clazz).getType());
        in.close();
        for (E object : objects) {
            copyToRealm(object);
        }
    }

    /**
     * Blocks while another thread writes, until that thread commits or cancels.
     */
    public void beginTransaction() {
        store.lock.lock();
    }

    public void commitTransaction() {
        try {
            store.save(store.file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * Drops the transaction's changes by reading the file back.
     */
    public void cancelTransaction() {
        try {
            store.load();
        } finally {
            store.lock.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void clear(Class<? extends RealmObject> clazz) {
        store.lock.lock();
        try {
            store.table(clazz).clear();
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * The store stays open for the other instances and for objects already handed out.
     */
    public void close() {
    }

    public String getPath() {
        return store.file.getAbsolutePath();
    }

    public void writeCopyTo(File destination) throws IOException {
        store.lock.lock();
        try {
            store.save(destination);
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * The columns of the class, as the store keeps them; at first one for each field of the class.
     */
    public Table getTable(Class<? extends RealmObject> clazz) {
        store.lock.lock();
        try {
            Table table = store.columns.get(clazz);
            if (table == null) {
                table = new Table();
                for (Field field : fields(clazz)) {
                    table.addColumn(columnType(field.getType()), field.getName());
                }
                store.columns.put(clazz, table);
            }
            return table;
        } finally {
            store.lock.unlock();
        }
    }

    private static ColumnType columnType(Class<?> type) {
        if (type == RealmList.class) {
            return ColumnType.LINK_LIST;
        } else if (RealmObject.class.isAssignableFrom(type)) {
            return ColumnType.LINK;
        } else if (type == String.class) {
            return ColumnType.STRING;
        } else if (type == Date.class) {
            return ColumnType.DATE;
        } else if (type == boolean.class) {
            return ColumnType.BOOLEAN;
        } else if (type == double.class) {
            return ColumnType.DOUBLE;
        }
        return ColumnType.INTEGER;
    }

    /**
     * A deep copy of a model object; its RealmList fields become managed lists (empty for null).
     */
    static <E> E copy(E object) {
        try {
            E copy = (E) object.getClass().getConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (field.getType() == RealmList.class) {
                    RealmList<RealmObject> list = new RealmList<>();
                    list.managed = true;
                    if (value != null) {
                        list.addAll((RealmList<RealmObject>) value);
                    }
                    value = list;
                } else if (value instanceof RealmObject) {
                    value = copy(value);
                } else if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                field.set(copy, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The objects of one Realm file by class, the columns of the classes that were asked for, and
     * the file's schema version.
     */
    private static class Store {
        final File file;
        final ReentrantLock lock = new ReentrantLock();
        long version;
        HashMap<Class<?>, List<RealmObject>> tables = new HashMap<>();
        HashMap<Class<?>, Table> columns = new HashMap<>();

        Store(File file, long version) {
            this.file = file;
            this.version = version;
            load();
        }

        <E extends RealmObject> List<E> table(Class<E> clazz) {
            lock.lock();
            try {
                List<RealmObject> table = tables.get(clazz);
                if (table == null) {
                    table = new ArrayList<>();
                    tables.put(clazz, table);
                }
                return (List<E>) table;
            } finally {
                lock.unlock();
            }
        }

        void load() {
            tables = new HashMap<>();
            columns = new HashMap<>();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    version = in.readLong();
                    tables = (HashMap<Class<?>, List<RealmObject>>) in.readObject();
                    columns = (HashMap<Class<?>, Table>) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }

        void save(File destination) throws IOException {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(destination))) {
                out.writeLong(version);
                out.writeObject(tables);
                out.writeObject(columns);
            }
        }
    }
}
