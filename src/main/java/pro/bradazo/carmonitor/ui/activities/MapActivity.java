/*
 * Displays one trip on a Google map. The track is read from a bundled JSON asset when the trip id
 * is "fake" and is otherwise requested through RestClient, while the map fragment delivers its
 * GoogleMap asynchronously. Both results are kept in fields, and whichever arrives second triggers
 * showData. showData draws color-coded route segments, clustered driving-behavior markers with
 * icons chosen by type, and start and finish markers, then fits the camera to the route.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.GetTrackResult;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;
import pro.bradazo.carmonitor.trackoptimizer.StaticGoogleMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapActivity extends BaseActivity {

    /**
     * Target size in pixels for the scaled marker icons; the height also serves as camera padding
     * in showData.
     */
    private static final int MARKER_WIDTH = 50;
    private static final int MARKER_HEIGHT = 77;
    public static final String TRIP_ID_KEY = "tripId";

    private GoogleMap map;
    private GetTrackResult getTrackResult;

    /**
     * Gives each behavior marker an icon by its type string; a type not listed leaves markerRes at
     * 0, so the library's default marker is kept.
     */
    private class ClusterMarkerRenderer extends DefaultClusterRenderer<ClusterMarker> {

        ClusterMarkerRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {
            int markerRes = 0;
            switch (item.behavior.getType()) {
                case "BRAKING":
                    markerRes = R.drawable.map_marker_braking;
                    break;
                case "ACCELERATION":
                    markerRes = R.drawable.map_marker_acceleration;
                    break;
                case "OVERSPEED":
                    markerRes = R.drawable.map_marker_overspeed;
                    break;
            }

            if (markerRes != 0) {
                markerOptions.icon(makeBitmapDescriptor(markerRes));
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setLogo(R.drawable.bradazo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent intent = getIntent();
        // A missing intent or extra yields null, and the code below only logs an error; the map is
        // still set up, but nothing is drawn.
        String tripId = (intent == null) ? null :
                intent.getStringExtra(TRIP_ID_KEY);
        if (tripId != null) {
            if(tripId.equals("fake")) {
                // try-with-resources closes both the reader and the asset stream. Because
                // getMapAsync is registered further down, the map callback is what draws the
                // parsed result.
                try (InputStream fakeTripIS = getAssets().open("faketripinfo.json");
                     InputStreamReader fakeTripReader = new InputStreamReader(fakeTripIS)) {
                    getTrackResult = BradazoApp.getGson()
                            .fromJson(fakeTripReader,GetTrackResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (map != null) {
                        showData();
                    }
                }
            } else {
                // This callback arrives later; if the map is not ready yet, the getMapAsync
                // callback below draws the data once it is.
                RestClient.getInstance().getTrack(tripId, new Callback<GetTrackResult>() {
                    @Override
                    public void success(GetTrackResult getTrackResult, Response response) {
                        MapActivity.this.getTrackResult = getTrackResult;
                        if (map != null) {
                            showData();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(Constants.TAG, TAG + ":onCreate().getTrack() failed");
                    }
                });
            }

        }
        else {
            Log.e(Constants.TAG, TAG + ": onCreate() - tripId = null");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Other half of the hand-off: if the track has already arrived, draw now; otherwise the
        // REST callback draws it when it lands.
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            if (getTrackResult != null) {
                showData();
            }
        });
    }

    private void showData() {
        // Needs both map and getTrackResult to be set; an empty coordinate list draws nothing and
        // leaves the camera unchanged.
        List<TimelineTrip.TrackPoint> coords = getTrackResult.getCoords();

        Log.d(Constants.TAG, TAG + ":showData() - map has " + coords.size() + "coordinates");

        if (!coords.isEmpty()) {
            TimelineTrip.TrackPoint startPoint = coords.get(0);
            TimelineTrip.TrackPoint finishPoint = coords.get(coords.size() - 1);

            LatLng startPosition = new LatLng(startPoint.getLat(), startPoint.getLon());
            LatLng finishPosition = new LatLng(finishPoint.getLat(), finishPoint.getLon());

            /* Рисуем маршрут */
            for (int i = 1; i < coords.size(); i++) {
                // One polyline per consecutive pair lets each segment take its own color from the
                // type of its end point; n points give n - 1 segments, so 4 points draw 3 and a
                // single point draws none.
                TimelineTrip.TrackPoint prevPoint = coords.get(i - 1);
                TimelineTrip.TrackPoint curPoint = coords.get(i);

                map.addPolyline(new PolylineOptions()
                        .add(new LatLng(prevPoint.getLat(), prevPoint.getLon()))
                        .add(new LatLng(curPoint.getLat(), curPoint.getLon()))
                        .geodesic(true)
                        .width(5)
                        .color(StaticGoogleMap.getPathColor(curPoint.getType())));
            }

            // The cluster manager receives camera changes and marker clicks so the library can
            // regroup behavior markers as the zoom level changes.
            ClusterManager<ClusterMarker> clusterManager = new ClusterManager<>(this, map);
            map.setOnCameraChangeListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);
            clusterManager.setRenderer(new ClusterMarkerRenderer(this, map, clusterManager));


            // Each behavior becomes one cluster item, and the renderer picks its icon when the
            // item is drawn individually.
            List<TimelineTrip.Behavior> behaviors = getTrackResult.getBehaviors();
            for (TimelineTrip.Behavior behavior : behaviors) {
                clusterManager.addItem(new ClusterMarker(behavior));
            }


            /* Рисуем точку старта */
            map.addMarker(new MarkerOptions()
                    .position(startPosition)
                    .icon(makeBitmapDescriptor(R.drawable.start_marker)));

            /* Рисуем точку финиша */
            map.addMarker(new MarkerOptions()
                    .position(finishPosition)
                    .icon(makeBitmapDescriptor(R.drawable.stop_marker)));

            // The bounds cover every track point; with a single point, the start and finish
            // markers coincide. The marker height, 77 px, is used as padding around the fitted
            // area.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (TimelineTrip.TrackPoint point : coords) {
                boundsBuilder.include(new LatLng(point.getLat(), point.getLon()));
            }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), MARKER_HEIGHT));
        }
    }

    private BitmapDescriptor makeBitmapDescriptor(@DrawableRes int resId) {
        // Casts the resource to a bitmap drawable, scales it to 50 x 77 px without filtering (last
        // argument false), and returns null if no drawable is obtained.
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(resId);
        BitmapDescriptor descriptor = null;

        if (bitmapdraw != null) {
            Bitmap b = bitmapdraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, MARKER_WIDTH, MARKER_HEIGHT, false);
            descriptor = BitmapDescriptorFactory.fromBitmap(smallMarker);
        }

        return descriptor;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapts a behavior event to the clustering library: its position is fixed from the event's
     * coordinates at construction, and the event is kept for the renderer.
     */
    private static class ClusterMarker implements ClusterItem {
        private final LatLng mPosition;
        private final TimelineTrip.Behavior behavior;

        ClusterMarker(TimelineTrip.Behavior behavior) {
            this.behavior = behavior;
            mPosition = new LatLng(behavior.getLat(), behavior.getLon());
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

    }
}
