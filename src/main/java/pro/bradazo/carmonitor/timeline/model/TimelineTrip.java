/*
 * Trip row for the timeline: start and end times, mileage, fuel, money with its currency,
 * consumption, a map URI and behavior strings, filled by Gson from JSON keys or copied from an
 * Event. createFakeTrip reads a trip from the faketrip.json asset, marks it selected and gives it
 * FAKE_TRIP_ID, or fills one in code if that fails. The row's time is always startTime through the
 * getEventTime override, while getEventTimeAsString shows end and start together. TrackPoint and
 * Behavior are nested Gson-mapped value types.
 */
package pro.bradazo.carmonitor.timeline.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.models.Event;

/**
 * Java serialization writes only fields of Serializable classes; eventTime, eventType and
 * eventDescription sit in non-serializable superclasses, so a deserialized copy rebuilds them
 * through those constructors (eventTime -1, strings null), though getEventTime still returns
 * startTime.
 */
public class TimelineTrip extends TimelineEvent implements Serializable {

    /**
     * Id given to every trip built by createFakeTrip, on both the asset and the in-code path.
     */
    public static final String FAKE_TRIP_ID = "fake";

    @SerializedName("id")
    private String id;

    @SerializedName("t_end")
    private long endTime;

    @SerializedName("t_start")
    private long startTime;

    @SerializedName("mileage")
    private double mileage;

    @SerializedName("fuel")
    private double fuel;

    @SerializedName("money")
    private double money;

    @SerializedName("currency")
    private Currency currency;

    @SerializedName("consumption")
    private double consumption;

    @SerializedName("map_uri")
    private String mapUri;

    @SerializedName("behaviors")
    private List<String> behaviors;

    /**
     * Transient, so Gson and Java serialization both skip it; it stays false unless set, and the
     * asset path of createFakeTrip sets it true.
     */
    private transient boolean selected;

    /**
     * Private, so outside code gets trips only through the factories or createFakeTrip; Gson can
     * still call it.
     */
    private TimelineTrip() {}

    public static TimelineTrip factory(JsonObject json) {
        Gson gson = BradazoApp.getGson();
        return gson.fromJson(json, TimelineTrip.class);
    }

    public static TimelineTrip factory(Event event) {
        TimelineTrip timelineTrip = new TimelineTrip();
        timelineTrip.id = event.getId();
        timelineTrip.eventType = event.getType();
        timelineTrip.eventDescription = event.getDescription();
        timelineTrip.startTime = event.getStartTime();
        timelineTrip.endTime = event.getEndTime();
        timelineTrip.mileage = event.getMileage();
        timelineTrip.fuel = event.getFuel();
        timelineTrip.money = event.getMoney();
        timelineTrip.currency = event.getCurrency();
        timelineTrip.consumption = event.getConsumption();
        timelineTrip.mapUri = event.getMapUri();
        timelineTrip.behaviors = event.getBehaviors();
        // The inherited eventTime field mirrors startTime so that TimelineRow.equals, which reads
        // the field, compares start times.
        timelineTrip.eventTime = event.getStartTime();
        return timelineTrip;
    }

    public static TimelineTrip createFakeTrip() {
        TimelineTrip fakeTrip;
        try {
            Gson gson = BradazoApp.getGson();
            // try-with-resources closes both the reader and the asset stream, even when parsing
            // throws.
            try (InputStream fakeTripInputStream = BradazoApp.getInstance().getAssets().open("faketrip.json");
                 InputStreamReader fakeTripReader = new InputStreamReader(fakeTripInputStream)) {
                fakeTrip = gson.fromJson(fakeTripReader, TimelineTrip.class);
            }
            // If the asset parses to null, this call throws NullPointerException, which the catch
            // below turns into the in-code trip.
            fakeTrip.setSelected(true);
            fakeTrip.id = FAKE_TRIP_ID;

        } catch (Exception e) {
            // Built-in sample trip used when the asset cannot be read
            e.printStackTrace();
            fakeTrip = new TimelineTrip();
            fakeTrip.id = FAKE_TRIP_ID;
            fakeTrip.eventType = "TRIP";
            // Starts 60 * 1000 + 1 = 60001 ms before the current time, with endTime read just
            // after, so the trip spans slightly over one minute.
            fakeTrip.startTime = System.currentTimeMillis() - 60 * 1000 - 1;
            fakeTrip.endTime = System.currentTimeMillis();
            fakeTrip.mileage = 10.97;
            fakeTrip.fuel = 0.88;
            fakeTrip.money = 30.80;
            fakeTrip.currency = Currency.getInstance(Locale.getDefault());
            fakeTrip.mapUri = "http://maps.googleapis.com/maps/api/staticmap?markers\\u003dicon%3Ahttp%3A%2F%2Fcdn.example%2Fstatic%2Fimages%2Fmap%2Fic_st24.png%7C59.8671%2C30.4705\\u0026markers\\u003dicon%3Ahttp%3A%2F%2Fcdn.example%2Fstatic%2Fimages%2Fmap%2Fic_sp24.png%7C59.9366%2C30.3528\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.8671%2C30.4705\\u0026path\\u003dcolor%3A0xeb4141%7Cweight%3A2%7C59.8671%2C30.4705%7C59.8674%2C30.4705\\u0026path\\u003dcolor%3A0xffd500%7Cweight%3A2%7C59.8674%2C30.4705%7C59.8679%2C30.4651%7C59.8758%2C30.4519\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.8758%2C30.4519%7C59.8815%2C30.4458%7C59.8905%2C30.4405%7C59.9%2C30.4284%7C59.9025%2C30.4245%7C59.9107%2C30.41\\u0026path\\u003dcolor%3A0xffd500%7Cweight%3A2%7C59.9107%2C30.41%7C59.9147%2C30.4039\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.9147%2C30.4039%7C59.9194%2C30.3973%7C59.921%2C30.3946\\u0026path\\u003dcolor%3A0xffd500%7Cweight%3A2%7C59.921%2C30.3946%7C59.929%2C30.3889\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.929%2C30.3889%7C59.9305%2C30.3803%7C59.9317%2C30.3689%7C59.9323%2C30.3669\\u0026path\\u003dcolor%3A0xffd500%7Cweight%3A2%7C59.9323%2C30.3669%7C59.9335%2C30.3636\\u0026path\\u003dcolor%3A0xeb4141%7Cweight%3A2%7C59.9335%2C30.3636%7C59.9358%2C30.3636\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.9358%2C30.3636%7C59.936%2C30.3539\\u0026path\\u003dcolor%3A0x37d4a2%7Cweight%3A2%7C59.936%2C30.3539%7C59.9366%2C30.3528\\u0026markers\\u003dicon%3Ahttp%3A%2F%2Fcdn.example%2Fstatic%2Fimages%2Fmap%2Fic_br24.png%7C59.9004%2C30.4278\\u0026markers\\u003dicon%3Ahttp%3A%2F%2Fcdn.example%2Fstatic%2Fimages%2Fmap%2Fic_br24.png%7C59.9309%2C30.3897\\u0026markers\\u003dicon%3Ahttp%3A%2F%2Fcdn.example%2Fstatic%2Fimages%2Fmap%2Fic_br24.png%7C59.9312%2C30.3898\\u0026zoom\\u003d9\\u0026size\\u003d300x150\\u0026key\\u003dYOUR_MAPS_API_KEY";
            fakeTrip.behaviors = Collections.singletonList(Behavior.BRAKING);
            // Mirrors startTime into the field TimelineRow.equals reads, as factory(Event) does;
            // consumption is never set here and stays 0.
            fakeTrip.eventTime = fakeTrip.startTime;
        }
        return fakeTrip;
    }

    @Override
    public long getEventTime() {
        return startTime;
    }

    public String getId() {
        return id;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getMileage() {
        return mileage;
    }

    public double getFuel() {
        return fuel;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getConsumption() {
        return consumption;
    }

    public String getMapUri() {
        return mapUri;
    }

    public List<String> getBehaviors() {
        return behaviors;
    }

    public double getMoney() {
        return money;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getEventTimeAsString() {
        // Returns three lines with end before start, e.g. "09:40\n-\n09:15"; unlike the base
        // version it never returns an empty string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
        return dateFormat.format(new Date(endTime)) + "\n-\n" + dateFormat.format(new Date(startTime));
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already requires the same class and eventTime field, so the casts are
        // valid; the extra checks require equal start and end times.
        return super.equals(o) && ((TimelineTrip) o).getStartTime() == startTime && ((TimelineTrip) o).endTime == endTime;
    }

    /**
     * Timestamped coordinate with an integer type code, mapped from "t", "type", "lat" and "lon";
     * every field is mutable through setters.
     */
    static public class TrackPoint implements Serializable {

        @SerializedName("t")
        private long t;

        @SerializedName("type")
        private int type;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        public long getT() {
            return t;
        }

        public int getType() {
            return type;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public void setT(long t) {
            this.t = t;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }

    /**
     * Same shape as TrackPoint, but its type is a String, as the constants below are.
     */
    static public class Behavior implements Serializable {

        @SerializedName("t")
        private long t;

        @SerializedName("type")
        private String type;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        public long getT() {
            return t;
        }

        public String getType() {
            return type;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public void setT(long t) {
            this.t = t;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        /**
         * Each constant's value is its own name, the same string the in-code path of
         * createFakeTrip puts in a trip's behaviors list.
         */
        final static public String BRAKING = "BRAKING";
        final static public String ACCELERATION = "ACCELERATION";
        final static public String OVERSPEED = "OVERSPEED";

    }

}
