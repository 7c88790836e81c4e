/*
 * Realm object that ties one Metric to its list of MetricPair entries. The list starts out empty,
 * so an instance made with the no-argument or metric-only constructor still returns a list from
 * getData.
 */
package pro.bradazo.carmonitor.db.DAO;

import android.support.annotation.NonNull;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MetricData extends RealmObject {

    private volatile RealmList<MetricPair> data = new RealmList<>();
    private Metric metric;

	/**
	 * Realm needs a public no-argument constructor to create managed instances.
	 */
	public MetricData(){

	}

	public MetricData(@NonNull RealmList<MetricPair> data, @NonNull Metric metric){
		this.data = data;
		this.metric = metric;
	}

	public MetricData(@NonNull Metric metric){
		this.metric = metric;
	}

	public @NonNull RealmList<MetricPair> getData() {
		return data;
	}

	public @NonNull Metric getMetric() {
		return metric;
	}

    public void setData(RealmList<MetricPair> data) {
		this.data = data;
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
    }


}
