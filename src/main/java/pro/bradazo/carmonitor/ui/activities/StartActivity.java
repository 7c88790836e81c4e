/*
 * Entry screen that decides where the user goes next. onCreate handles a pending force-exit flag,
 * turns off forced night mode and starts a Firebase Remote Config fetch. When Google Play services
 * are available, it hands routing to ForceUpdateManager with entryPoint as the callback; without
 * them, entryPoint runs at once. entryPoint routes by Config: no token shows a registration
 * fragment, a token without a profile id shows the profile list, and both open MainActivity in a
 * fresh task.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Locale;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.ForceUpdateManager;
import pro.bradazo.carmonitor.helpers.NightModeManager;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.OnBackClickListener;
import pro.bradazo.carmonitor.ui.anotherpaywall.ErrorsActivity;
import pro.bradazo.carmonitor.ui.fragments.ProfilesListFragment;
import pro.bradazo.carmonitor.ui.fragments.registration.EmailRegistrationFragment;
import pro.bradazo.carmonitor.ui.fragments.registration.PhoneRegistrationFragment;

public class StartActivity extends BaseActivity implements OnCompleteListener<Void> {
    private SharedPreferences preferences;
    private FirebaseRemoteConfig config;
    private ForceUpdateManager forceUpdateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = BradazoApp.getPreferences();
        config = BradazoApp.getInstance().getFirebaseRemoteConfig();
        NightModeManager.setForceNightMode(StartActivity.this, false);
        restoreState();

        setContentView(R.layout.activity_start);

        int googlePlayServicePresence = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (googlePlayServicePresence == ConnectionResult.SUCCESS) {
            // entryPoint is passed as a callback, so routing here waits on ForceUpdateManager
            // invoking it; without Play services, routing happens immediately in the else branch.
            forceUpdateManager = new ForceUpdateManager(this, () -> entryPoint());
        } else {
            entryPoint();
        }
        // The fetch finishes asynchronously in onComplete; flags read before then, such as
        // registration_by_number, come from whatever values are already active.
        config.fetch().addOnCompleteListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when Play services were unavailable, since the manager is created only in that
        // case.
        if (forceUpdateManager != null) {
            forceUpdateManager.onActivityDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Every visible fragment implementing OnBackClickListener is asked, even after one
        // refuses, because &= does not short-circuit; default Back runs only if all of them return
        // true. For example, answers of true and false combine to false, so Back is swallowed.
        boolean needBackPressed = true;
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof OnBackClickListener && fragment.isVisible()) {
                    OnBackClickListener backClick = (OnBackClickListener) fragment;
                    needBackPressed &= backClick.onBackClicked();
                }
            }
            if (needBackPressed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Uses the framework action bar, not the support one; super still performs the base
            // night-mode check.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onComplete(@NonNull Task task) {
        Log.d(TAG, "onComplete result = " + task.isSuccessful());
        // Activation makes the fetched values visible to later getBoolean calls; on failure, only
        // the exception message is logged.
        if (task.isSuccessful()) {
            config.activateFetched();
        } else {
            Exception exception = task.getException();
            if (exception != null) {
                Log.e(TAG, exception.getMessage());
            }
        }
    }

    private void restoreState() {
        // A set force_exit flag triggers onRestore once; the flag is then cleared in every case,
        // so the next launch skips onRestore unless the flag is set again. apply writes
        // asynchronously.
        if (preferences.getBoolean("force_exit", false)) {
            BradazoApp.getInstance().onRestore();
        }
        preferences.edit().putBoolean("force_exit", false).apply();
    }

    /**
     * Single routing entry, used both directly and as the ForceUpdateManager callback; it goes
     * straight to performRegistration.
     */
    final void entryPoint() {

        performRegistration();
    }

    private void performConnection() {
        long splashScreenBluetoothNotEnabled = preferences.getLong("splash_screen_bluetooth_not_enabled", 0);
        long splashScreenTryToConnect = preferences.getLong("splash_screen_try_to_connect", 0);
        long splashScreenConnectedToDevice = preferences.getLong("splash_screen_connected_to_device", 0);
        long splashScreenConnectedToEcu = preferences.getLong("splash_screen_connected_to_ecu", 0);
        long splashScreenErrorsCount = preferences.getLong("splash_screen_errors_count", 0);
        Intent intent;

        if (splashScreenBluetoothNotEnabled
                == 0) { // Попробуем соединиться с ECU (check bluetooth state and adress)
            if (splashScreenTryToConnect
                    == 0) { // don't try to connect so we must show some guide
                intent = new Intent(StartActivity.this, SplashScreenActivity.class);
                startActivity(intent);
            } else if (splashScreenConnectedToEcu
                    == 0) { // smth wrong connecting to ECU, check what prevents it
                if (splashScreenConnectedToDevice
                        == 0) { // check device pairing and try again with some guides
                    intent = new Intent(StartActivity.this, SplashScreenActivity.class);
                    startActivity(intent);
                } else { // we connected to device and must connect to ECU
                    performRegistration();
                }
            } else { // we connected to ECU
                if (splashScreenErrorsCount == 0) {
                    performRegistration();
                } else {
                    actionWithErrors();
                }
            }
        } else { //looks like bluetooth adapter wasn't turned on
            preferences.edit().putLong("splash_screen_bluetooth_not_enabled", 0).apply();
            performRegistration();
        }
    }

    private void actionWithErrors() {
        long offerNoThanks = preferences.getLong("offer_activity_no_thanks", 0);
        long diagnosticsPaymentSucceed = preferences.getLong("payments_diagnostics_succeed", 0); // success or not
        long clearErrorsPaymentSucceed = preferences.getLong("payments_clear_errors_succeed", 0);   // success or not
        Intent intent;

        if (clearErrorsPaymentSucceed == 0 && offerNoThanks == 0) {
            if (diagnosticsPaymentSucceed == 0) {
                intent = new Intent(StartActivity.this, ErrorsActivity.class);
                startActivity(intent);
            } else {
                performRegistration();
            }
        } else {
            performRegistration();
        }
    }

    private void performRegistration() {
        // Если данные о пользователе ещё не загружены, загружаем экран регистрации
        if (!BradazoApp.getConfig().hasToken()) {
            loadRegistrationFragment();
        } else if (!BradazoApp.getConfig().hasProfileId()) {
            loadProfilesListFragment();
        } else {
            // With both a token and a profile id, MainActivity opens with NEW_TASK | CLEAR_TASK,
            // which removes this activity from the task so Back cannot return here.
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void loadRegistrationFragment() {
        AnalyticsSender.registrationStarted();
        Boolean registrationByNumber = config.getBoolean("registration_by_number");
        // Phone registration needs both the default locale's country to be "RU" and the remote
        // flag to be true; for example, country "DE" gets email registration whatever the flag
        // says.
        Boolean isRuLocale = Locale.getDefault().getCountry().equals("RU");
        Boolean needRegistrationByNumber = isRuLocale && registrationByNumber;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.startFragmentContainer, needRegistrationByNumber
                ? new PhoneRegistrationFragment()
                : new EmailRegistrationFragment());
        // commitAllowingStateLoss lets the transaction proceed even if the activity state has
        // already been saved, at the cost that the change may be lost when that state is restored.
        ft.commitAllowingStateLoss();
    }

    private void loadProfilesListFragment() {
        Fragment f = new ProfilesListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replaces whatever fragment the container holds with the profile list, committed in the
        // same state-loss-tolerant way.
        ft.replace(R.id.startFragmentContainer, f);
        ft.commitAllowingStateLoss();
    }
}
