/*
 * Gson model of leaderboards: three score tables, each holding ranked items that pair a profile
 * with a value string. Like Profile, it offers a cache tag and a cache lifetime of 600000, i.e.
 * ten minutes in milliseconds.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Ratings {
    public static final String TAG = Ratings.class.getSimpleName();
    public static final long CACHE_DURATION_TIME = 10 * 60 * 1000;

    private long timestamp;

    /**
     * The tables default to empty instances, so getters return non-null tables when the JSON omits
     * them.
     */
    private ScoreTable fastest = new ScoreTable();

    @SerializedName("mostEnduring")
    private ScoreTable mostEnduring = new ScoreTable();

    private ScoreTable safest = new ScoreTable();


    public long getTimestamp() {
        return timestamp;
    }

    public ScoreTable getFastest() {
        return fastest;
    }

    public ScoreTable getMostEnduring() {
        return mostEnduring;
    }

    public ScoreTable getSafest() {
        return safest;
    }

    /**
     * The tag is just "Ratings", so one cache entry serves every user.
     */
    public static String getCacheTag() {
        return TAG;
    }

    public static class ScoreTable {
        @SerializedName("items")
        private ArrayList<ScoreTableItem> scoreTableItems = new ArrayList<>(5);

        private String dimension = "";

        public ArrayList<ScoreTableItem> getScoreTableItems() {
            return scoreTableItems;
        }

        public String getDimension() {
            return dimension;
        }
    }

    public static class ScoreTableItem {
        private int position = 0;
        /**
         * Each item starts with an empty Profile so getProfile is non-null unless the JSON sets
         * null.
         */
        private Profile profile = new Profile();
        private String value = "";

        public int getPosition() {
            return position;
        }

        public Profile getProfile() {
            return profile;
        }

        public String getValue() {
            return value;
        }
    }
}
