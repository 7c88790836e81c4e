/*
 * Shows the settings screen built from R.xml.configuration. setupPreferences applies the stored
 * orientation, attaches click or change listeners that receive this activity, and fills in the
 * version and account titles. The activity also binds to CarService, holding its Messenger in
 * serviceMessenger while connected.
 */
package pro.bradazo.carmonitor.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.logic.CarService;

public class ConfigurationActivity extends PreferenceActivity implements ServiceConnection {
	/**
	 * An alias for this, with the same activity as its value.
	 */
	ConfigurationActivity self = this;

	/**
	 * Package-private; non-null only between onServiceConnected and onServiceDisconnected.
	 */
	Messenger serviceMessenger;

	/**
	 * Each key must exist in R.xml.configuration, and this must run after
	 * addPreferencesFromResource, or findPreference returns null.
	 */
	private void setupPreferences() {
		// landscape
		Preference landscapePref = findPreference("landscape");
		SharedPreferences sharedPrefs = landscapePref.getSharedPreferences();
		// A missing value means portrait, the same default BradazoActivity uses.
		boolean ls = sharedPrefs.getBoolean(landscapePref.getKey(), false);

		if (ls) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		landscapePref.setOnPreferenceChangeListener(new LandscapeChangeListener(this));

		// bt config
		Preference btConfigPref = findPreference("pref_choose_another_bt");
		btConfigPref.setOnPreferenceClickListener(new ChooseDeviceClickListener(this));

		// sync now
		Preference syncNowPref = findPreference("pref_sync_now");
		syncNowPref.setOnPreferenceClickListener(new SyncNowClickListener(this));

		// exit app
		Preference exitAppPref = findPreference("pref_exit");
		exitAppPref.setOnPreferenceClickListener(new ExitClickListener(this));

		// get adapter
		Preference getAdapterPref = findPreference("pref_get_adapter");
		getAdapterPref.setOnPreferenceClickListener(new GetAdapterClickListener(this));

		// set info
		PackageInfo info = BradazoApp.getInstance().getPackageInfo();
		// The format string takes the version code followed by the version name.
		String version = getString(R.string.configurationCurrentVersion, info.versionCode, info.versionName);
		findPreference("pref_info_version").setTitle(version);

		String account = getString(R.string.configurationCurrentAccount, BradazoApp.getSession().getAccount());
		findPreference("pref_info_account").setTitle(account);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.configuration);

		Intent serviceIntent = new Intent(this, CarService.class);
		// Without BIND_AUTO_CREATE this binding does not create the service; onServiceConnected
		// fires only once the service is running.
		bindService(serviceIntent, this, Context.BIND_DEBUG_UNBIND);

		setupPreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the bind made in onCreate.
		unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceMessenger = new Messenger(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceMessenger = null;
	}
}
