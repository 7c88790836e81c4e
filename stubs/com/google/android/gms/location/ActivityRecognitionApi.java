// Stand-in for Google Play services' ActivityRecognitionApi (not the real library): nothing here
// senses motion, so requests are accepted and nothing is sent by itself; a result reaches the app
// when a run starts its ActivityRecognitionService with an Intent carrying an
// ActivityRecognitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
    }
}
