/*
 * Runs Google sign-in in its own activity and hands the account details back to the caller through
 * setResult. onCreate builds sign-in options that ask for a server auth code, an ID token and the
 * email address. It then builds a GoogleApiClient that reports to this activity and connects,
 * provided the network is available. Once connected, it launches the sign-in screen under
 * RC_SIGN_IN. onActivityResult turns the outcome into RESULT_SIGN_IN_OK with extras, or into
 * RESULT_SIGN_IN_CANCELED. Failed connections with a resolution go out under
 * REQUEST_CODE_RESOLUTION and reconnect only if the user resolves them.
 */
package pro.bradazo.carmonitor.ui.activities.social;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;

public class GoogleSignIn extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * RC_SIGN_IN and REQUEST_CODE_RESOLUTION are request codes for this activity's own
     * startActivityForResult calls. The RESULT_* values are result codes handed back to the
     * caller, and they differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RC_SIGN_IN = 1000;
    /**
     * Keys of the result-intent extras that onActivityResult fills from the signed-in account.
     */
    public static final String EMAIL = "email";
    public static final String IMAGE_URL = "image_url";
    public static final String DISPLAY_NAME = "display_name";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String ID_TOKEN = "id_token";
    public static final String TAG = GoogleSignIn.class.getSimpleName();
    public static final int REQUEST_CODE_RESOLUTION = 1001;
    public static final int RESULT_SIGN_IN_CANCELED = 101;
    public static final int RESULT_SIGN_IN_OK = 102;
    public static final int RESULT_NO_INTERNET = 103;
    public static final String SOURCE = "source";
    public static final String GOOGLE_PLUS = "GOOGLE_PLUS";
    /**
     * Built in onCreate. connectGoogleApiClient and onDestroy dereference it, so they depend on
     * onCreate having run first.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The same client id is passed to both requestServerAuthCode and requestIdToken.
     */
    private String serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument to requestServerAuthCode means the code is not forced to be re-issued
        // for a refresh token on each sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverClientId, false)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // Nothing is shown yet; the sign-in screen appears only after onConnected fires.
        connectGoogleApiClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(Constants.TAG, TAG + ":onConnected()");
        // Each successful connect, including the reconnect after a resolution, opens the sign-in
        // screen again.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs; the activity neither sets a result nor finishes here.
        Log.e(Constants.TAG, TAG + ":onConnectionSuspended() - i" + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(Constants.TAG, TAG + ":onConnectionFailed()");
        if (result.hasResolution()) {
            try {
                // The outcome arrives as REQUEST_CODE_RESOLUTION, and onActivityResult reconnects
                // only when the resolution succeeded.
                result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, connection is simply retried, and a
                // further failure comes back through this method.
                connectGoogleApiClient();
            }
        } else {
            // With no resolution available, the Play services error dialog is shown (request code
            // 0, which is never handled) and the caller gets RESULT_CANCELED.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(Constants.TAG, TAG + ":handleSignInResult() - result = " + result.isSuccess());
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                Intent intent = new Intent();
                // getPhotoUrl can be null for an account without a photo; IMAGE_URL then carries
                // "" rather than null.
                Uri imageUri = acct.getPhotoUrl();
                String imageUriString = "";
                if (imageUri != null) {
                    imageUriString = imageUri.toString();
                }
                // AUTH_TOKEN carries the server auth code, not an access token, and SOURCE is
                // always GOOGLE_PLUS.
                intent.putExtra(EMAIL, acct.getEmail())
                        .putExtra(DISPLAY_NAME, acct.getDisplayName())
                        .putExtra(IMAGE_URL, imageUriString)
                        .putExtra(AUTH_TOKEN, acct.getServerAuthCode())
                        .putExtra(SOURCE, GOOGLE_PLUS);

                setResult(RESULT_SIGN_IN_OK, intent);
            } else {
                Log.e(Constants.TAG, TAG + " - result = " + result.getStatus());
                setResult(RESULT_SIGN_IN_CANCELED);
            }
            // Finishing after either outcome is what delivers the result to the caller.
            finish();
        } else if (requestCode == REQUEST_CODE_RESOLUTION) {
            // Reconnect only after a successful resolution; otherwise the caller gets RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                connectGoogleApiClient();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Does nothing if already connected. Without a network it ends the activity with
     * RESULT_NO_INTERNET instead of connecting.
     */
    private void connectGoogleApiClient() {
        if (!mGoogleApiClient.isConnected()) {
            if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
                mGoogleApiClient.connect();
            } else {
                setResult(RESULT_NO_INTERNET);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with connect() so the client is released when the activity goes away.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }
}
