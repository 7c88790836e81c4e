/*
 * Builds a Static Maps image URL for a trip preview from its track points and behavior events.
 * toString hands the track to processTrack, which adds start and end markers, samples the points
 * into colored path segments and sets a zoom. It then hands the behaviors to processBehaviors,
 * which adds a limited number of markers. StaticMapUrlBuilder collects every item as a query
 * parameter on one Uri.Builder, and its build adds center, zoom, size and the API key at the end.
 */
package pro.bradazo.carmonitor.trackoptimizer;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

public class StaticGoogleMap {

    /**
     * Upper bounds on sampled path points for a single-color track and for a multicolored one, and
     * on behavior markers.
     */
    private final static int MAX_POINTS_COUNT = 60;
    private final static int MAX_COLOR_POINTS_COUNT = 20;
    private final static int MAX_BEHAVIOR_MARKERS_COUNT = 7;

    private final static String START = "START";
    private final static String END = "END";

    /**
     * Builds an icon URL from a two-letter code for each type; an unknown type adds no code,
     * giving the bare ic_24.png name.
     */
    private static String getMarkerUrlByType(String type) {
        StringBuilder builder = new StringBuilder("http://static.example/static/images/map/ic_");
        String tail = "24.png";

        switch (type) {
            case START: builder.append("st"); break;
            case END: builder.append("sp"); break;
            case "ACCELERATION": builder.append("ac"); break;
            case "BRAKING": builder.append("br"); break;
            case "OVERSPEED": builder.append("ov"); break;
        }
        builder.append(tail);
        return builder.toString();
    }

    /**
     * Levels above 3 are clamped to 3, so 1, 2 and 3 or more pick the good, normal and bad colors;
     * 0, negative or any other value gets the unknown color.
     */
    public static int getPathColor(int colorLevel) {
        if (colorLevel > 3) {
            colorLevel = 3;
        }

        int color;
        Resources resources = BradazoApp.getInstance().getResources();
        switch (colorLevel) {
            case 1:
                color = resources.getColor(R.color.mapGoodPath);
                break;
            case 2:
                color = resources.getColor(R.color.mapNormalPath);
                break;
            case 3:
                color = resources.getColor(R.color.mapBadPath);
                break;
            default:
                color = resources.getColor(R.color.mapUnknownPath);
                break;
        }
        return color;
    }

    private static void processTrack(StaticMapUrlBuilder urlBuilder, List<TimelineTrip.TrackPoint> track) {

        TimelineTrip.TrackPoint firstPoint = track.get(0);
        TimelineTrip.TrackPoint lastPoint = track.get(track.size() - 1);

        // Adding start and end markers for path
        urlBuilder.addMarker(firstPoint.getLat(), firstPoint.getLon(), getMarkerUrlByType(START), StaticMapUrlBuilder.MarkerSize.TINNY);
        urlBuilder.addMarker(lastPoint.getLat(), lastPoint.getLon(), getMarkerUrlByType(END), StaticMapUrlBuilder.MarkerSize.TINNY);

        // Checking whether the track has more than one color
        boolean isColorsTrack = false;
        // A track counts as multicolored once any point's color differs from the first point's;
        // such tracks get fewer sampled points.
        int firstPointColor = getPathColor(firstPoint.getType());

        for (int i = 1; i < track.size(); i++) {
            int currentColor = getPathColor(track.get(i).getType());
            if (currentColor != firstPointColor) {
                isColorsTrack = true;
                break;
            }
        }

        // Calculate indexing step
        int pointsCount = isColorsTrack ? MAX_COLOR_POINTS_COUNT : MAX_POINTS_COUNT;
        // Ceiling of (n - 1) / (pointsCount - 1): 121 points with 60 allowed give (120 + 58) / 59
        // = 3, sampling indexes 0, 3, ..., 120. A single point gives step 0, but the loop below
        // then never runs.
        int step = (track.size() - 1 + pointsCount - 2) / (pointsCount - 1);

        // Adding track path for different events
        TimelineTrip.TrackPoint prevPoint = null;
        List<LatLng> pathLocations = new ArrayList<>();
        for (int i = 0; i < track.size() - 1; ) {
            // If next part have additional point from previous - write it as first point
            if (prevPoint != null) {
                // Each segment after the first repeats the last sampled point of the previous one,
                // so adjacent colored segments join.
                pathLocations.add(new LatLng(prevPoint.getLat(), prevPoint.getLon()));
            }

            // Getting current color
            int currentColor = getPathColor(track.get(i).getType());

            // Samples every step-th point while the color stays the same; the first sampled point
            // of another color ends this segment and starts the next.
            do {
                TimelineTrip.TrackPoint curPoint = track.get(i);
                double lat = curPoint.getLat();
                double lon = curPoint.getLon();

                pathLocations.add(new LatLng(lat, lon));

                prevPoint = curPoint;
                i += step;
            } while (i < track.size() && getPathColor(track.get(i).getType()) == currentColor);

            // Adding part to URL
            urlBuilder.addPath(currentColor, 2, pathLocations);

            // addPath has already turned the points into text, so the list is cleared and reused
            // for the next segment.
            pathLocations.clear();
        }

        // A final segment joins the last sampled point to the true last point, which sampling may
        // have skipped, colored by the last point's type.
        if (prevPoint != null) {
            pathLocations.add(new LatLng(prevPoint.getLat(), prevPoint.getLon()));
            pathLocations.add(new LatLng(lastPoint.getLat(), lastPoint.getLon()));
            urlBuilder.addPath(getPathColor(lastPoint.getType()), 2, pathLocations);
        }

        // Getting default zoom
        double distanceInGr = Math.sqrt(Math.pow(firstPoint.getLat() - lastPoint.getLat(), 2) + Math.pow(firstPoint.getLon() - lastPoint.getLon(), 2));
        double distanceInKm = 40000 * distanceInGr / 360;
        double L = 6372.795;

        int zoom = (int)(Math.log(L / distanceInKm) / Math.log(2) + 1);
        if (zoom > 14) {
            zoom = 14;
        }

        urlBuilder.setZoom(zoom);
    }

    private static void processBehaviors(StaticMapUrlBuilder urlBuilder, List<TimelineTrip.Behavior> behaviors) {
        // Calculating behaviors step
        int step = (behaviors.size() + MAX_BEHAVIOR_MARKERS_COUNT - 1) / MAX_BEHAVIOR_MARKERS_COUNT;
        for (int i = 0; i < behaviors.size(); i += step) {
            double lat = behaviors.get(i).getLat();
            double lon = behaviors.get(i).getLon();
            String type = behaviors.get(i).getType();
            urlBuilder.addMarker(lat, lon, getMarkerUrlByType(type), StaticMapUrlBuilder.MarkerSize.TINNY);
        }
    }

    /**
     * Null or empty inputs are skipped; the size is fixed at 300x150, and no center is set.
     */
    public static String toString(List<TimelineTrip.TrackPoint> track, List<TimelineTrip.Behavior> behaviors) {
        /* Init map data with object builder */
        StaticMapUrlBuilder urlBuilder = new StaticMapUrlBuilder();

        if (track != null && !track.isEmpty()) {
            processTrack(urlBuilder, track);
        }

        if (behaviors != null && !behaviors.isEmpty()) {
            processBehaviors(urlBuilder, behaviors);
        }

        urlBuilder.setSize(300, 150);

        return urlBuilder.build();
    }

    public static class StaticMapUrlBuilder {

        /**
         * Formats coordinates with at most four decimals and a dot separator whatever the device
         * locale, so 55.75222 becomes 55.7522.
         */
        private DecimalFormat decimalFormat;

        Uri.Builder urlBuilder;
        /**
         * An empty center or size and a zoom of -1 mean unset, and build leaves those parameters
         * out.
         */
        String center = "";
        int zoom = -1;
        String size = "";

        public StaticMapUrlBuilder() {
            DecimalFormatSymbols dotFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
            dotFormatSymbols.setDecimalSeparator('.');
            dotFormatSymbols.setGroupingSeparator('.');
            this.decimalFormat = new DecimalFormat("#.####", dotFormatSymbols);
            this.urlBuilder = Uri.parse("http://maps.googleapis.com/maps/api/staticmap").buildUpon();
        }

        public StaticMapUrlBuilder setCenter(double latitude, double longitude) {
            this.center = getLatLngAsString(latitude, longitude);
            return this;
        }

        public StaticMapUrlBuilder setZoom(int zoom) {
            this.zoom = zoom;
            return this;
        }

        public StaticMapUrlBuilder setSize(int width, int height) {
            this.size = width + "x" + height;
            return this;
        }

        public StaticMapUrlBuilder addMarker(double latitude, double longitude, String markerIconUrl, MarkerSize size) {
            String marker = "";
            // DEFAULT leaves out the size prefix; otherwise the value reads
            // size:tiny|icon:URL|lat,lng, with the name taken from MarkerSize.toString.
            if (size != MarkerSize.DEFAULT) {
                marker = String.format("size:%s|", size);
            }
            marker = marker + String.format("icon:%s|%s", markerIconUrl, getLatLngAsString(latitude, longitude));
            urlBuilder.appendQueryParameter("markers", marker);
            return this;
        }

        public StaticMapUrlBuilder addPath(int color, int weight, List<LatLng> pathLocations) {
            StringBuilder pathValueBuilder = new StringBuilder();

            // Building color id for URL
            String colorAsString = Integer.toHexString(color);
            if (colorAsString.length() == 8) {
                colorAsString = colorAsString.substring(2);

            } else if (colorAsString.length() == 4) {
                colorAsString = colorAsString.substring(1);
            }
            pathValueBuilder.append(String.format("color:0x%s|weight:%d", colorAsString, weight));

            // Building all points in path
            for (LatLng pathLocation : pathLocations) {
                pathValueBuilder.append('|').append(getLatLngAsString(pathLocation.latitude, pathLocation.longitude));
            }
            // Each call adds its own path parameter, so segments of different colors sit side by
            // side in one URL.
            urlBuilder.appendQueryParameter("path", pathValueBuilder.toString());

            return this;
        }

        /**
         * Adds center, zoom and size only when set, and the key last; markers and paths added
         * earlier therefore come first in the URL.
         */
        public String build() {
            if (!center.isEmpty()) {
                urlBuilder.appendQueryParameter("center", center);
            }

            if (zoom != -1) {
                urlBuilder.appendQueryParameter("zoom", String.valueOf(zoom));
            }

            if (!size.isEmpty()) {
                urlBuilder.appendQueryParameter("size", size);
            }

            // Logged before the API key is appended
            Log.d("MAPURL", urlBuilder.build().toString());

            urlBuilder.appendQueryParameter("key", BradazoApp.getInstance().getResources().getString(R.string.google_maps_api_key));

            String url = urlBuilder.build().toString();

            return url;
        }

        /**
         * Returns latLng as string value in the next format: latitudeString,longitudeString
         *
         * @param latitude  The latitude
         * @param longitude The longitude
         * @return LatLng as a String value
         */
        private String getLatLngAsString(double latitude, double longitude) {
            return String.format("%s,%s", this.decimalFormat.format(latitude), this.decimalFormat.format(longitude));
        }

        /**
         * toString gives the names used by the size option of the markers parameter, so TINNY
         * becomes tiny and MIDDLE becomes mid.
         */
        public enum MarkerSize {
            TINNY,
            MIDDLE,
            SMALL,
            DEFAULT;

            @Override
            public String toString() {
                String string = "";
                switch (this) {
                    case TINNY:
                        string = "tiny";
                        break;
                    case MIDDLE:
                        string = "mid";
                        break;
                    case SMALL:
                        string = "small";
                        break;
                    case DEFAULT:
                        string = "default";
                        break;
                }
                return string;
            }
        }
    }
}
