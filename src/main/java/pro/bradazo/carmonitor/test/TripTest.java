/*
 * Stores a recorded trip as a data list of id, value and time tuples plus a list of GPS points,
 * each paired with a time. It is converted to and from JSON with Gson and kept as a file in the
 * app's tests folder. During replay each point's time is read as a Long and added to the test
 * start time, so it is a millisecond offset from the start.
 */
package pro.bradazo.carmonitor.test;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import pro.bradazo.carmonitor.BradazoApp;

public class TripTest {

    private ArrayList<Tuple<Integer, String, Long>> data;

    private ArrayList<Pair<Point, Long>> gps;

    /**
     * Gson uses this no-argument constructor, so JSON without a gps or data field still leaves an
     * empty list.
     */
    public TripTest() {
        data = new ArrayList<>();
        gps = new ArrayList<>();
    }

    public ArrayList<Tuple<Integer, String, Long>> getData() {
        return data;
    }

    public ArrayList<Pair<Point, Long>> getGps() {
        return gps;
    }

    public static String toJson(TripTest t) {
        Gson gson = new Gson();
        return gson.toJson(t);
    }

    public static TripTest fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, TripTest.class);
    }

    /**
     * createNewFile leaves an existing file in place and FileWriter truncates it, so saving
     * overwrites the file. IO errors are printed, not thrown.
     */
    public static void saveToFile(TripTest t, String filename) {
        File root = BradazoApp.getBradazoFolder("tests");
        File toWrite = new File(root, filename);
        FileWriter fw = null;

        try {
            toWrite.createNewFile();
            fw = new FileWriter(toWrite);

            fw.write(TripTest.toJson(t));

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads with repeated read() calls through a buffer of 1024 × 1024 = 1,048,576 chars.
     */
    public static TripTest getFromFile(String filename) {
        File root = BradazoApp.getBradazoFolder("tests");
        File toRead = new File(root, filename);
        FileReader fr = null;

        char[] buffer = new char[1048576];
        StringBuilder sb = new StringBuilder();
        int len = 0;

        try {
            fr = new FileReader(toRead);
            // read returns how many chars it filled, so only that many are appended.
            while ((len = fr.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A missing or unreadable file leaves this string empty, and for empty input Gson returns
        // null instead of a TripTest.
        String json = sb.toString();
        return TripTest.fromJson(json);
    }

    /**
     * Gson serializes by field name, so the JSON keys are i, t and v. Renaming the fields breaks
     * existing test files.
     */
    public static class Tuple<I, V, T> {
        public Tuple(I id, V value, T time) {
            this.i = id;
            this.t = time;
            this.v = value;
        }

        private I i;
        private T t;
        private V v;

        public T getT() {
            return t;
        }

        public void setT(T t) {
            this.t = t;
        }

        public V getV() {
            return v;
        }

        public void setV(V value) {
            this.v = value;
        }

        public I getI() {
            return i;
        }

        public void setI(I id) {
            this.i = id;
        }
    }

    public static class Pair<V, T> {
        public Pair(V value, T time) {
            this.t = time;
            this.v = value;
        }

        private T t;
        private V v;

        public T getT() {
            return t;
        }

        public void setT(T t) {
            this.t = t;
        }

        public V getV() {
            return v;
        }

        public void setV(V v) {
            this.v = v;
        }
    }

    /**
     * Replay sets the location's latitude from lat and its longitude from lng, and these are also
     * the JSON keys.
     */
    public static class Point {
        private double lat;
        private double lng;

        public Point(double latitude, double longtitude) {
            lat = latitude;
            lng = longtitude;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }
}
