/*
 * Delivers device location fixes to a GeoLocationInterface callback through one of two paths
 * chosen once in the constructor. When Google Play services are available, a GoogleApiClient with
 * the fused location API requests updates in onConnected using the prepared LocationRequest.
 * Otherwise the platform LocationManager is used with the GPS and network providers, registered on
 * a dedicated thread that runs its own Looper. For that path, startUpdates and stopUpdates share
 * looper and the looperRun counter under the object's lock, so only the newest start registers
 * listeners. Both listener interfaces end in onLocationChanged.
 */
package pro.bradazo.carmonitor.connection.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.interfaces.GeoLocationInterface;
import pro.bradazo.carmonitor.helpers.log.Log;

/**
 * Geolocation Provider Used to get current device location
 */

public class GeoLocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        com.google.android.gms.location.LocationListener {

    /**
     * Preferred interval between fused fixes in ms; the fastest interval of 2 500 ms is also the
     * minimum time between LocationManager updates.
     */
    public final static long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;
    public final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2500L;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest; // Stores the LocationRequest object that contains quality of service parameters.
    private Context context;
    private GeoLocationInterface des;
    /**
     * Set once in the constructor: true selects the GoogleApiClient path, false the
     * LocationManager path; mGoogleApiClient is set only when true and lm only when false.
     */
    private boolean locationMethodFuse;
    private LocationManager lm;
    /**
     * Looper of the thread currently receiving LocationManager updates, or null; quitting it ends
     * that thread's loop.
     */
    private Looper looper;
    /**
     * Generation counter guarded by this object's lock; each start and stop increments it, and a
     * start thread registers only if its captured value still matches.
     */
    private int looperRun;

    public GeoLocation(Context context, GeoLocationInterface des) {
        this.context = context;
        this.des = des;

        //Configure location request and its parameters
        mLocationRequest = new LocationRequest();

        // Runtime permission checks exist only from API 23 (M); below that, high accuracy is
        // requested directly. On M and later without fine location, balanced power accuracy is
        // used.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //high accuracy
            } else {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); //city block accuracy
            }
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //high accuracy
        }

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS); //check every 10 seconds
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS); //as fast as for every 2.5 sec for maximum update


        //First Method of getting user location
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)==ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect is asynchronous and updates are requested in onConnected, so constructing
            // the object on this path already starts fused updates without startUpdates.
            mGoogleApiClient.connect();
            locationMethodFuse = true; //use 1st method of getting user location
            Log.d(Constants.TAG, "GeoLocation() - connected using GoogleApi");
        } else { // use 2nd mothod of getting user location
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationMethodFuse = false;
            Log.d(Constants.TAG, "GeoLocation() - connected using gps provider");
        }
    }

    /**
     *  Start requesting location update from the system
     *
     */
    public void startUpdates() {
        Log.d(Constants.TAG, "GeoLocation:startUpdates()");
        if(locationMethodFuse) {
            // On the fused path only a connect is needed; onConnected issues the request.
            if(!mGoogleApiClient.isConnected())
                mGoogleApiClient.connect();
        } else {
            final LocationListener destinationPoint = this;
            final int thisRun;
            synchronized (this) {
                // Captured generation for this start: if start takes 1 and stopUpdates raises it
                // to 2 before the thread runs, the thread sees 1 != 2 and returns without
                // registering.
                thisRun = ++looperRun;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The SDK_INT test short-circuits, so Context.checkSelfPermission, added in
                    // API 23, is called only on API 23 and later. Here both fine and coarse
                    // location must be granted; otherwise the thread ends without registering.
                    if(Build.VERSION.SDK_INT < 23 || (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        // LocationManager delivers callbacks on the Looper of the registering
                        // thread, so this thread prepares its own before requesting updates.
                        Looper.prepare();
                        synchronized (GeoLocation.this) {
                            if (thisRun != looperRun)
                                return;
                            // Takes over from an earlier start: removes this listener's updates
                            // and ends that thread's loop before registering again.
                            if (looper != null) {
                                lm.removeUpdates(destinationPoint);
                                looper.quit();
                            }
                            looper = Looper.myLooper();
                            // minTime is 2 500 ms and minDistance 0, so updates are not filtered
                            // by movement; both providers feed the same listener.
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS, 0, destinationPoint);
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS, 0, destinationPoint);
                        }
                        // Blocks this thread, dispatching location callbacks, until stopUpdates or
                        // a later startUpdates quits the looper.
                        Looper.loop();
                    }
                }
            }).start();
        }
    }

    /**
     *  Stop updates from the sistem
     *
     */
    public void stopUpdates() {
        Log.d(Constants.TAG, "GeoLocation:stopUpdates()");
        if (locationMethodFuse) {
            if(mGoogleApiClient.isConnected()) {
                // Fused updates are removed before disconnecting; nothing happens if the client is
                // not connected.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        } else {
            synchronized (this) {
                // The increment invalidates any start thread that has not yet entered its
                // synchronized block.
                looperRun++;
                // Unlike the start thread, either permission is enough here to call removeUpdates.
                if(Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    lm.removeUpdates(this);

                if(looper != null)
                    looper.quit();
                // Cleared so a later start does not quit a looper that has already ended.
                looper = null;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(Constants.TAG, "GeoLocation:onConnected()");

        //Request updates only if a location permission is granted
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Without either permission no updates are requested and the callback never fires.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(Constants.TAG,"GeoLocation:onConnectionSuspended()");
        // A suspension stops updates and disconnects; nothing here restarts them.
        stopUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(Constants.TAG,"GeoLocation:onConnectionFailed()");

        // Without a resolution the client simply reconnects. With one, the resolution screen can
        // start only from an Activity context, and its result returns with request code 9000; for
        // any other context nothing happens.
        if (!connectionResult.hasResolution()) {
            mGoogleApiClient.reconnect();
        } else {
            if (context instanceof Activity) {
                try {
                    // The result comes back to the activity under request code 9000.
                    connectionResult.startResolutionForResult((Activity) context, 9000);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The platform and fused listener interfaces both declare this signature, so this one
        // method receives fixes from either path and forwards them unchanged.
        des.onLocationChange(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The remaining platform listener callbacks only log.
        Log.d("GeoLocation", "status changed");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GeoLocation", "provider enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("GeoLocation", "provider disabled");
    }
}
