/*
 * Realm object holding a latitude and longitude, a long value t, and a link to a PointData record.
 * The no-argument constructor is there for Realm, and the other constructor sets all four fields
 * at once.
 */
package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

public class Point extends RealmObject {

	private double lat;
	private double lng;
	private long t;
	private PointData data;

	public Point() {
	}
	

	public Point(double lat, double lng, long t, PointData data) {
		this.lat = lat;
		this.lng = lng;
		this.t = t;
		this.data = data;
	}


	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}


	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}


	public long getT() {
		return t;
	}


	public void setT(long t) {
		this.t = t;
	}

	public PointData getData() {
		return data;
	}

	public void setData(PointData data) {
		this.data = data;
	}

}
