/*
 * Shows the app's settings screen: an activity hosts one preference fragment that loads its
 * entries from an XML resource and binds each entry to ConfigManager values, REST calls or
 * dialogs. Most entries write straight to the shared app preferences, while some also push values
 * into the app configuration or the fuel rate calculator. Picking a city runs as a chain:
 * countries are fetched, a chooser returns the country through onActivityResult, cities are
 * fetched, a second chooser returns the city, and the city is sent to the server. Night mode times
 * follow a similar two-step chain of start and end time pickers before the activity is recreated.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.KeyValue;
import pro.bradazo.carmonitor.api.results.GetIdNamesResult;
import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.api.results.PutUserInfo;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.NightModeManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.logic.FuelRateCalculator;
import pro.bradazo.carmonitor.managers.ConfigManager;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.ui.fragments.ChooserFragment;
import pro.bradazo.carmonitor.ui.fragments.EnterFuelDialogFragment;
import pro.bradazo.carmonitor.ui.fragments.ProgressDialogFragment;
import pro.bradazo.carmonitor.ui.fragments.TimePickerFragment;
import pro.bradazo.carmonitor.ui.fragments.WriteMessageDialogFragment;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hosts the settings fragment in a plain frame layout with the action bar hidden.
 */
public class ConfigurationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the content view is set, so the layout is built in the saved UI mode; the
        // theme and night mode listeners recreate the activity so that this runs again.
        NightModeManager.updateConfigurationUIMode(this);

        getSupportActionBar().hide();

        setContentView(R.layout.frame);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new GeneralPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that these animations replace the default ones for the closing
        // transition.
        overridePendingTransition(R.anim.hold, R.anim.fade_in);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the preference screen and owns every listener, network callback and picker result for
     * it; the request codes below tell onActivityResult which chooser or time picker answered.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Request codes passed to setTargetFragment; each value selects one branch in
         * onActivityResult.
         */
        private static final int CHOOSER_COUNTRY_REQUEST_CODE = 1;
        private static final int CHOOSER_CITY_REQUEST_CODE = 2;
        private static final int NIGHT_MODE_START_REQUEST_CODE = 3;
        private static final int NIGHT_MODE_END_REQUEST_CODE = 4;

        /**
         * Obtained in onCreate and used by the user info callbacks to store fresh account data.
         */
        private ConfigManager configManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            configManager = BradazoApp.getInstance().getConfigManager();

            // The screen is built here, not in onCreatePreferences, which stays empty. It saves to
            // the app's preference file, where the runtime reads these keys.
            getPreferenceManager().setSharedPreferencesName(BradazoApp.PREFS);
            addPreferencesFromResource(R.xml.configuration);
            // The fragment instance survives activity recreation, including the recreate calls
            // made by the theme and night mode listeners.
            setRetainInstance(true);

            final Preference choose = findPreference(getString(R.string.prefKeyChooseAnotherBT));

            // While the connection state is above 1, the entry is greyed out and cannot be
            // clicked.
            if (State.getInstance(BradazoApp.getInstance()).getConnectionState() > 1) {
                choose.setEnabled(false);
                choose.setSelectable(false);
            }

            choose.setOnPreferenceClickListener(preference -> {
                // All three are cleared before the splash screen is started, and this activity is
                // then finished so that back does not return to the settings screen.
                BradazoApp.getConfig().clearCurrentDevice();
                BradazoApp.getConfig().clearBtConnectionParameters();
                BradazoApp.getConfig().clearProtocol();

                // The double-brace body is an instance initializer of an anonymous Intent subclass
                // that sets the forceStart extra to true.
                startActivity(new Intent(getActivity(), SplashScreenActivity.class) {{
                    putExtra("forceStart", true);
                }});
                getActivity().finish();
                // Returning false marks the click as not handled, so the preference's default
                // click handling still runs.
                return false;
            });

            findPreference(getString(R.string.prefKeyGetAdapter)).setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), GetAdapterActivity.class));
                return false;
            });

            // The checkbox is loaded from the app config rather than relying only on its persisted
            // value, and it is shown only when the stored fuel type is DIESEL.
            final CheckBoxPreference dieselEngineConsumption = (CheckBoxPreference) findPreference(getString(R.string.prefKeyDieselEngineConsumption));
            dieselEngineConsumption.setChecked(BradazoApp.getConfig().loadDieselEngineConsumption());
            if (BradazoApp.getConfig().loadFuelType().equals("DIESEL")) {
                dieselEngineConsumption.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    BradazoApp.getConfig().saveDieselEngineConsumption(val);

                    FuelRateCalculator calculator = BradazoApp.getFuelRateCalculator();
                    // When no calculator exists, only the saved config changes; an existing
                    // calculator is updated at once.
                    if (calculator != null) calculator.updateDieselEngineConsumption(val);

                    return true;
                });
            } else {
                dieselEngineConsumption.setVisible(false);
            }

            // Captured once so that the wifi listener below can emit its event with it.
            final Context context = getContext();

            // Opens a dialog that asks for a target and a real fuel rate, then rescales the stored
            // manual coefficient from them.
            findPreference(getString(R.string.prefKeyManualCoefficient)).setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.configurationFuelRateTitle))
                        .setView(R.layout.fuel_rate_correction_layout)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Each field is read from the dialog's own view; an empty field
                            // becomes 0f instead of being parsed.
                            String targetFuelRate = ((EditText)((AlertDialog)dialog).findViewById(R.id.target_fuel_rate)).getText().toString();
                            float targetRate;
                            if (targetFuelRate.isEmpty()) {
                                targetRate = 0f;
                            } else {
                                targetRate = Utils.parseFloat(targetFuelRate);
                            }

                            String realFuelRate = ((EditText)((AlertDialog)dialog).findViewById(R.id.real_fuel_rate)).getText().toString();
                            float realRate;
                            if (realFuelRate.isEmpty()) {
                                realRate = 0f;
                            } else {
                                realRate = Utils.parseFloat(realFuelRate);
                            }

                            float consumptionCoeff = BradazoApp.getConfig().loadManualConsumptionCoefficient();
                            // An empty or zero real rate, or an empty, zero or negative target,
                            // leaves the stored coefficient untouched.
                            if (realRate != 0f && targetRate > 0f) {
                                // This clamp keeps the division finite for very small positive
                                // targets.
                                if (targetRate < 0.0001) targetRate = 0.0001f;
                                // The new coefficient is the old one times realRate over
                                // targetRate: with a stored 1.0, realRate 8 and targetRate 10 it
                                // becomes 8 * 1.0 / 10 = 0.8; a targetRate of 0.00005 is first
                                // raised to 0.0001.
                                consumptionCoeff = realRate * consumptionCoeff / targetRate;
                                BradazoApp.getConfig().saveManualConsumptionCoeff(consumptionCoeff);
                            }
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            //button deny pressed
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            });

            findPreference(getString(R.string.prefKeyRate)).setOnPreferenceClickListener(preference -> {
                AnalyticsSender.preferenceRate();
                Utils.rateInMarket(getActivity());
                return false;
            });

            // Builds the version title from fixed values formatted into the string resource.
            String version = getString(R.string.configurationCurrentVersion, 276, "2.88");
            findPreference(getString(R.string.prefKeyInfoVersion)).setTitle(version);

            // The stored email is shown first; if ConfigManager reports the user info needs
            // updating, it is fetched and the title is refreshed when the response arrives. A
            // failed fetch leaves the stored value shown.
            showAccountInfo();
            if (configManager.needToUpdateUserInfo()) {
                RestClient.getInstance().getUserInfo(new retrofit.Callback<GetUserInfo>() {
                    @Override
                    public void success(GetUserInfo getUserInfo, Response response) {
                        configManager.onUserInfoUpdated(getUserInfo);
                        showAccountInfo();
                    }

                    @Override
                    public void failure(RetrofitError error) {}
                });
            }

            findPreference(getString(R.string.prefKeySendLogs)).setOnPreferenceClickListener(preference -> {
                // The cast on the first null selects the factory overload that takes a String.
                WriteMessageDialogFragment writeMessageDialogFragment =
                        WriteMessageDialogFragment.factory((String) null,
                                null,
                                true,
                                true);
                writeMessageDialogFragment.show(getFragmentManager(), WriteMessageDialogFragment.TAG);
                return false;
            });

            // Starts the city selection chain: a progress dialog covers the countries request, and
            // the chooser that follows reports back through onActivityResult with
            // CHOOSER_COUNTRY_REQUEST_CODE.
            findPreference(getString(R.string.prefKeyCity)).setOnPreferenceClickListener(preference -> {
                showProgressDialog();
                RestClient.getInstance().getCountries(new retrofit.Callback<GetIdNamesResult>() {
                    @Override
                    public void success(GetIdNamesResult getIdNamesResult, Response response) {
                        FragmentManager fm = getFragmentManager();
                        // The response can arrive after the fragment is detached; then there is no
                        // fragment manager and nothing is shown, and the progress dialog is hidden
                        // only inside this check.
                        if (fm != null) {
                            hideProgressDialog();
                            ChooserFragment chooserFragment = ChooserFragment.factory(getIdNamesResult.getData(), false);
                            chooserFragment.setTargetFragment(GeneralPreferenceFragment.this, CHOOSER_COUNTRY_REQUEST_CODE);
                            chooserFragment.show(fm, ChooserFragment.TAG);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.configurationGetCountriesError, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            });

            // Fetches current user info so the fuel price dialog can open prefilled; the response
            // also refreshes the stored account data.
            findPreference(getString(R.string.prefKeyFuelCost)).setOnPreferenceClickListener(preference -> {
                showProgressDialog();
                RestClient.getInstance().getUserInfo(new retrofit.Callback<GetUserInfo>() {
                    @Override
                    public void success(GetUserInfo getUserInfo, Response response) {
                        configManager.onUserInfoUpdated(getUserInfo);
                        hideProgressDialog();
                        DialogFragment dialogFragment = EnterFuelDialogFragment.factory(getUserInfo.getFuelPrice());
                        dialogFragment.show(getFragmentManager(), EnterFuelDialogFragment.TAG);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        // On failure the dialog still opens, built without a price.
                        DialogFragment dialogFragment = new EnterFuelDialogFragment();
                        dialogFragment.show(getFragmentManager(), EnterFuelDialogFragment.TAG);
                    }
                });
                return false;
            });

            // The custom init string is editable only while its checkbox is checked; both are
            // loaded from the app config, and both listeners save changes back there as well.
            final CheckBoxPreference useOwnInitStringPreference = (CheckBoxPreference) findPreference(getString(R.string.prefKeyUseOwnInitString));
            final EditTextPreference initStringPreference = (EditTextPreference) findPreference(getString(R.string.prefKeyOwnInitString));
            useOwnInitStringPreference.setChecked(BradazoApp.getConfig().isOwnInitStringUsed());
            initStringPreference.setEnabled(useOwnInitStringPreference.isChecked());
            initStringPreference.setText(BradazoApp.getConfig().getOwnInitString());

            useOwnInitStringPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Checkbox values arrive as Boolean, so the direct cast works here.
                boolean val = (boolean) newValue;
                BradazoApp.getConfig().saveUseOwnInitString(val);

                initStringPreference.setEnabled(val);

                return true;
            });

            initStringPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String val = (String) newValue;
                BradazoApp.getConfig().saveOwnInitString(val);

                return true;
            });

            // Manual dark theme is disabled while automatic night mode is on, and each toggle of
            // automatic mode updates that state.
            final CheckBoxPreference darkThemePreference = (CheckBoxPreference) findPreference(getString(R.string.prefKeyDarkTheme));
            final CheckBoxPreference nightModeAutoPreference = (CheckBoxPreference) findPreference(getString(R.string.prefKeyNightModeAutomatically));
            final Preference nightModeTimePreference = findPreference(getString(R.string.prefKeyNightModeTime));

            darkThemePreference.setEnabled(!nightModeAutoPreference.isChecked());
            darkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Recreating runs onCreate again, which reapplies the UI mode through
                // NightModeManager; returning true lets the checkbox keep the new value.
                getActivity().recreate();
                return true;
            });

            nightModeAutoPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean val = Boolean.parseBoolean(newValue.toString());
                darkThemePreference.setEnabled(!val);
                getActivity().recreate();
                return true;
            });

            // Only the start picker opens here, defaulting to 21:00; its result in
            // onActivityResult then opens the end picker.
            nightModeTimePreference.setOnPreferenceClickListener(preference -> {
                TimePickerFragment fragment = TimePickerFragment.factory(BradazoApp.getPreferences().getInt("night_mode_start_hour", 21),
                        BradazoApp.getPreferences().getInt("night_mode_start_minute", 0),
                        R.string.configurationNightModeTimeStart);
                fragment.setTargetFragment(this, NIGHT_MODE_START_REQUEST_CODE);
                fragment.show(getFragmentManager(), TimePickerFragment.TAG);
                return true;
            });

            // Turning this on broadcasts a local TRY_OPTIMIZE event; turning it off sends nothing.
            findPreference(getString(R.string.prefKeyNotConnectWhenWifi)).setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean val = Boolean.parseBoolean(newValue.toString());
                if (val) Utils.emitLocalEvent(context, ".BROADCAST_EVENT.TRY_OPTIMIZE");
                return true;
            });
        }

        /**
         * Required override of the abstract PreferenceFragmentCompat method.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        /**
         * Used at startup and after a user info refresh to put the stored email into the account
         * entry's title.
         */
        private void showAccountInfo() {
            String account = getString(R.string.configurationCurrentAccount, BradazoApp.getConfig().loadUserEmail());
            findPreference(getString(R.string.prefKeyInfoAccount)).setTitle(account);
        }

        /**
         * Shows at most one progress dialog: if one with this tag already exists, nothing is
         * added, so repeated clicks don't stack dialogs.
         */
        private void showProgressDialog() {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentByTag(ProgressDialogFragment.TAG) == null) {
                final Context ctx = getContext();
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.factory(ctx.getString(R.string.bradazo), ctx.getString(R.string.working), true);
                progressDialogFragment.show(fm, ProgressDialogFragment.TAG);
            }
        }

        /**
         * Called from network callbacks that can arrive after the fragment is detached, hence the
         * null activity check; dismissAllowingStateLoss avoids the exception that dismiss throws
         * once the activity state has been saved.
         */
        private void hideProgressDialog() {
            if (getActivity() != null) {
                ProgressDialogFragment fragment = (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                if (fragment != null) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }

        /**
         * Receives results from the choosers and time pickers by their target request codes; the
         * intent carries a selection under SELECTED_ITEM or a time under HOUR and MINUTE.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == CHOOSER_COUNTRY_REQUEST_CODE) {
                KeyValue country = (KeyValue) data.getSerializableExtra("SELECTED_ITEM");
                showProgressDialog();
                // Country keys are strings holding numeric ids; Integer.valueOf throws
                // NumberFormatException if a key doesn't parse.
                RestClient.getInstance().getCities(Integer.valueOf(country.getKey()), new retrofit.Callback<GetIdNamesResult>() {
                    @Override
                    public void success(GetIdNamesResult getIdNamesResult, Response response) {
                        // The country chooser is still open under the shared ChooserFragment tag,
                        // so it is dismissed before the city chooser is shown under the same tag.
                        hideProgressDialog();
                        ((DialogFragment) getFragmentManager().findFragmentByTag(ChooserFragment.TAG)).dismiss();
                        ChooserFragment<KeyValue> chooserFragment = ChooserFragment.factory(getIdNamesResult.getData(), false);
                        chooserFragment.setTargetFragment(GeneralPreferenceFragment.this, CHOOSER_CITY_REQUEST_CODE);
                        chooserFragment.show(getFragmentManager(), ChooserFragment.TAG);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.configurationGetCitiesError, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (requestCode == CHOOSER_CITY_REQUEST_CODE) {
                KeyValue city = (KeyValue) data.getSerializableExtra("SELECTED_ITEM");

                PutUserInfo putUserInfo = new PutUserInfo();
                // Only the city id is set on this request object before it is sent.
                putUserInfo.setCityId(Integer.valueOf(city.getKey()));
                showProgressDialog();
                RestClient.getInstance().putUserInfo(putUserInfo, new retrofit.Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        // After a successful change, the timeline is flagged for reload and the
                        // app cache is invalidated before the city chooser is closed.
                        TimelineDataHelper.setNeedReload(true);
                        BradazoApp.getInstance().invalidateCache();
                        hideProgressDialog();
                        ((DialogFragment) getFragmentManager().findFragmentByTag(ChooserFragment.TAG)).dismiss();
                        Toast.makeText(getActivity(), R.string.configurationCityChanged, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.configurationCityNotChanged, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (requestCode == NIGHT_MODE_START_REQUEST_CODE || requestCode == NIGHT_MODE_END_REQUEST_CODE) {
                // Fallback times for when the intent lacks an extra are 21:00 for start and 07:00
                // for end, the same defaults used when the pickers are opened.
                int defaultHour = requestCode == NIGHT_MODE_START_REQUEST_CODE ? 21 : 7;
                int defaultMinute = requestCode == NIGHT_MODE_START_REQUEST_CODE ? 0 : 0;

                int hour = data.getIntExtra("HOUR", defaultHour);
                int minute = data.getIntExtra("MINUTE", defaultMinute);
                // Start and end share this branch, and the request code picks the preference keys;
                // for example, NIGHT_MODE_END_REQUEST_CODE writes night_mode_end_hour and
                // night_mode_end_minute.
                String preferenceHourKey = requestCode == NIGHT_MODE_START_REQUEST_CODE ? "night_mode_start_hour" : "night_mode_end_hour";
                String preferenceMinuteKey = requestCode == NIGHT_MODE_START_REQUEST_CODE ? "night_mode_start_minute" : "night_mode_end_minute";

                // Each value is applied in its own edit; apply writes to disk asynchronously, but
                // the in-memory values are visible at once to the getInt calls below.
                BradazoApp.getPreferences().edit().putInt(preferenceHourKey, hour).apply();
                BradazoApp.getPreferences().edit().putInt(preferenceMinuteKey, minute).apply();

                // After the start time is saved, the end picker opens with
                // NIGHT_MODE_END_REQUEST_CODE, so its result returns here and ends the chain.
                if (requestCode == NIGHT_MODE_START_REQUEST_CODE) {
                    TimePickerFragment fragment = TimePickerFragment.factory(BradazoApp.getPreferences().getInt("night_mode_end_hour", 7),
                            BradazoApp.getPreferences().getInt("night_mode_end_minute", 0),
                            R.string.configurationNightModeTimeEnd);
                    fragment.setTargetFragment(this, NIGHT_MODE_END_REQUEST_CODE);
                    fragment.show(getFragmentManager(), TimePickerFragment.TAG);
                } else {
                    // Recreate after this callback has returned
                    new Handler().post(() -> getActivity().recreate());
                }
            }
        }
    }
}
