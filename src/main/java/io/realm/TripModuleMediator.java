/*
 * Routes each per-model operation of the Realm mediator contract to the matching proxy class for
 * one of eight model classes, chosen by an exact Class equality test. Every method that takes a
 * class argument first calls checkClass and then walks the same if/else chain in the same order.
 * When no branch matches, it throws the exception that getMissingProxyClassException builds. The
 * only shared state is the immutable MODEL_CLASSES list, built once in the static block.
 * copyOrUpdate differs from the others: it derives the class from the object it is given, so a
 * proxy instance resolves to its model superclass.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation lists no classes here; the handled models are fixed by MODEL_CLASSES and the
 * branches below, so adding a model means adding it to the list and a branch in every dispatching
 * method.
 */
@RealmModule
class TripModuleMediator extends RealmProxyMediator {

    /**
     * Shared by every caller of getModelClasses and never replaced after class initialisation; its
     * order is the order in which the eight model classes are added below.
     */
    private static final List<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        // The mutable ArrayList stays local to this block, so once it is wrapped nothing else
        // holds a reference that could change the published list.
        List<Class<? extends RealmObject>> modelClasses = new ArrayList<Class<? extends RealmObject>>();
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.DTC.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.Point.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.MetricPair.class);
        modelClasses.add(pro.bradazo.carmonitor.models.Trip.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.MetricData.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.PointData.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.Metric.class);
        modelClasses.add(pro.bradazo.carmonitor.db.DAO.Behavior.class);
        // Wrapping with Collections.unmodifiableList means any add or remove through the returned
        // list throws UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableList(modelClasses);
    }

    /**
     * Delegates table creation to the proxy's static initTable with the caller's transaction; for
     * example Trip.class fails the first three tests, matches the fourth and returns
     * TripRealmProxy.initTable(transaction).
     */
    @Override
    public Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // Runs before any branch, so whatever checkClass rejects never reaches the dispatch below.
        checkClass(clazz);

        // equals is an exact match rather than isAssignableFrom, so a subclass of a model,
        // including a proxy class, does not match any branch and ends in the exception.
        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return DTCRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return PointRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return MetricPairRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return TripRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return MetricDataRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return PointDataRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return MetricRealmProxy.initTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return BehaviorRealmProxy.initTable(transaction);
        } else {
            // getMissingProxyClassException returns the exception and this line throws it, so the
            // method never returns normally for a class outside the chain.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns nothing; whether and how a schema mismatch is reported is left entirely to each
     * proxy's validateTable.
     */
    @Override
    public void validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        checkClass(clazz);

        // Same branch order as createTable, so a class that dispatches there dispatches to the
        // same proxy here.
        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            DTCRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            PointRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            MetricPairRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            TripRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            MetricDataRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            PointDataRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            MetricRealmProxy.validateTable(transaction);
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            BehaviorRealmProxy.validateTable(transaction);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the proxy's list as it comes back from getFieldNames, without copying or wrapping it
     * here.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return DTCRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return PointRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return MetricPairRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return TripRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return MetricDataRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return PointDataRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return MetricRealmProxy.getFieldNames();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return BehaviorRealmProxy.getFieldNames();
        } else {
             throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a model class to its table name by asking the matching proxy; the name is not computed
     * in this class.
     */
    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return DTCRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return PointRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return MetricPairRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return TripRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return MetricDataRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return PointDataRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return MetricRealmProxy.getTableName();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return BehaviorRealmProxy.getTableName();
        } else {
             throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a fresh, unattached proxy with its no-argument constructor for the requested model
     * class.
     */
    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz) {
        checkClass(clazz);

        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            // clazz.cast checks at run time that the proxy is an instance of the requested class
            // and throws ClassCastException otherwise, which gives the generic return type without
            // an unchecked cast.
            return clazz.cast(new DTCRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return clazz.cast(new PointRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return clazz.cast(new MetricPairRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return clazz.cast(new TripRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return clazz.cast(new MetricDataRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return clazz.cast(new PointDataRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return clazz.cast(new MetricRealmProxy());
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return clazz.cast(new BehaviorRealmProxy());
        } else {
             throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Hands out the same shared unmodifiable list on every call; no copy is made.
     */
    @Override
    public List<Class<? extends RealmObject>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Returns the proxy's mapping from field name to column index as a Long, as the proxy supplies
     * it.
     */
    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return DTCRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return PointRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return MetricPairRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return TripRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return MetricDataRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return PointDataRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return MetricRealmProxy.getColumnIndices();
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return BehaviorRealmProxy.getColumnIndices();
        } else {
             throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Unlike the other dispatching methods it does not call checkClass; the class is derived from
     * obj. update and cache are forwarded unchanged to the chosen proxy. A null obj fails the
     * instanceof test and then throws NullPointerException at getClass.
     */
    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>)((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: a TripRealmProxy instance is a RealmObjectProxy, so its superclass Trip is
        // used; a plain Trip object gives Trip directly. Both reach the TripRealmProxy branch.
        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            // The cast of obj to the model type matches the class just tested, and clazz.cast then
            // checks the returned object against the same class.
            return clazz.cast(DTCRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.DTC) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return clazz.cast(PointRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.Point) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return clazz.cast(MetricPairRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.MetricPair) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return clazz.cast(TripRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.models.Trip) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return clazz.cast(MetricDataRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.MetricData) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return clazz.cast(PointDataRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.PointData) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return clazz.cast(MetricRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.Metric) obj, update, cache));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return clazz.cast(BehaviorRealmProxy.copyOrUpdate(realm, (pro.bradazo.carmonitor.db.DAO.Behavior) obj, update, cache));
        } else {
        // Reached for any object whose resolved class is not one of the eight models, including a
        // proxy whose superclass is not a listed model.
        throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds or updates an object from a JSONObject through the proxy; the update flag is
     * forwarded unchanged, and any JSONException raised by the proxy propagates to the caller.
     */
    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        // Branch order matches the other methods, so each model class always maps to the same
        // proxy across all operations.
        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return clazz.cast(DTCRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return clazz.cast(PointRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return clazz.cast(MetricPairRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return clazz.cast(TripRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return clazz.cast(MetricDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return clazz.cast(PointDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return clazz.cast(MetricRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return clazz.cast(BehaviorRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object from the streaming JsonReader through the proxy; this path takes no update
     * flag, and any IOException from the proxy propagates unchanged.
     */
    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        // How far the reader has advanced when this returns, or when it throws, depends on the
        // proxy's createUsingJsonStream, not on this method.
        if (clazz.equals(pro.bradazo.carmonitor.db.DAO.DTC.class)) {
            return clazz.cast(DTCRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Point.class)) {
            return clazz.cast(PointRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricPair.class)) {
            return clazz.cast(MetricPairRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.models.Trip.class)) {
            return clazz.cast(TripRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.MetricData.class)) {
            return clazz.cast(MetricDataRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.PointData.class)) {
            return clazz.cast(PointDataRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Metric.class)) {
            return clazz.cast(MetricRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(pro.bradazo.carmonitor.db.DAO.Behavior.class)) {
            return clazz.cast(BehaviorRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // Like the other fallbacks, it turns an unmatched class into a thrown exception
            // instead of returning null.
            throw getMissingProxyClassException(clazz);
        }
    }

}
