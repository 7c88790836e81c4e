/*
 * Android Application subclass that builds process-wide objects and hands them out through static
 * and instance getters, including Gson, Config, the private preferences, the fuel-rate calculators
 * and the timeline events. onCreate installs the exception handler and then calls onStart, which
 * builds those objects in order and runs tryToUpgrade to copy values from the older "cfg" store
 * into the current Config. onStart then creates the connection, event and activity-recognition
 * managers, registers them unless "force_exit" is set, and starts profile requests. onExit and
 * onRestore tear down and re-register the same manager instances. It also offers Bluetooth
 * toggling gated by a user preference, a per-action network check, a storage folder choice and a
 * small in-memory cache whose entries expire.
 */
package pro.bradazo.carmonitor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.maps.GeoApiContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.ListProfilesResult;
import pro.bradazo.carmonitor.connection.BtConnectionParameters;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.managers.ActivityRecognitionManager;
import pro.bradazo.carmonitor.connection.managers.TryToConnectWithotARTask;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.logic.FuelRateCalculator;
import pro.bradazo.carmonitor.logic.RelativeFuelRateCalculator;
import pro.bradazo.carmonitor.managers.ConfigManager;
import pro.bradazo.carmonitor.models.AutoInfo;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.models.Vehicle;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.receivers.EventReceiver;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.ui.NotificationsManager;
import pro.bradazo.carmonitor.ui.StatusManager;

import retrofit.Callback;
import retrofit.RetrofitError;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BradazoApp extends MultiDexApplication {
    public static final String TAG = BradazoApp.class.getSimpleName();
    /**
     * Name of the private preferences file, built from the same literal 276 that tryToUpgrade uses
     * as currentVersion; a different name opens a different, empty store, which resets every
     * migration flag kept in it.
     */
    public static final String PREFS = "v" + String.valueOf(276);
    /**
     * Assigned in onCreate before super.onCreate, so getInstance returns null only before the
     * Application has been created.
     */
    private static BradazoApp instance = null;
    /**
     * Static fields like this one are assigned in onStart and stay null until it runs; calling
     * onStart again replaces them with new objects.
     */
    private static Gson gson = null;
    private static Config config;
    private static SharedPreferences preferences = null;
    public ImageLoader imageLoader;
    private Date appStarted;
    private ConnectionManager connectionManager;
    private EventReceiver eventReceiver;
    private NotificationsManager mNotificationsManager;
    private static RelativeFuelRateCalculator relativeCalculator;
    private static FuelRateCalculator fuelRateCalculator;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private ConfigManager configManager;
    private Tracker mTracker = null;
    private GeoApiContext geoApiContext = null;
    /**
     * Replaced by a new instance on every onStart call, so a reference taken earlier is not the
     * one returned by getIndicatorsHolder afterwards.
     */
    private IndicatorsHolder indicatorsHolder = new IndicatorsHolder();
    /**
     * In-memory timeline list, filled from Config JSON in onStart and replaced by
     * saveTimelineEvents, which also persists it.
     */
    private static LinkedList<TimelineEvent> timelineEvents;

    /**
     * LruCache counts each entry as size 1 by default, so at most 10 tags are held; each value is
     * paired with its expiry time in milliseconds, and the least recently used tag is evicted when
     * an eleventh is added.
     */
    private LruCache<String, Pair<Long, Object>> lruCache = new LruCache<>(10);

    private ActivityRecognitionManager activityRecognitionManager;

    /**
     * Null until onStart has run createManagersAndReceivers.
     */
    public ActivityRecognitionManager getActivityRecognitionManager() {
        return activityRecognitionManager;
    }

    /**
     * Init some early stuff,
     * then call onStart()
     */
    @Override
    public void onCreate() {
        Log.d(Constants.TAG, TAG + ":onCreate()");
        // Installed before anything else, so exceptions thrown during the rest of start-up reach
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(new BradazoExceptionHandler());
        // Set before super.onCreate and onStart so that static getters used during initialisation
        // can already reach the instance.
        instance = this;

        super.onCreate();
        // Sets the default font file and the view attribute that overrides it for Calligraphy.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/PT_Sans/PT_Sans-Web-Regular.ttf").setFontAttrId(R.attr.fontPath).build());

        // The rest of the setup lives in onStart, which is public; calling it again rebuilds every
        // object it creates.
        this.onStart();
    }

    /**
     * Only constructs the objects; nothing is registered yet. It must run before
     * registerManagersAndReceivers or unregisterManagersReceivers, since both dereference these
     * fields.
     */
    private void createManagersAndReceivers() {
        connectionManager = new ConnectionManager();
        eventReceiver = new EventReceiver();
        activityRecognitionManager = new ActivityRecognitionManager(this);
    }

    /**
     * The reconnect task is started last, after logging, the connection manager, the event
     * receiver and activity recognition are active.
     */
    private void registerManagersAndReceivers() {
        Log.registerEventReceiver(this);
        connectionManager.register(this);
        eventReceiver.register();
        activityRecognitionManager.connect();

        TryToConnectWithotARTask.getInstance().start(this);
    }

    /**
     * Undoes registerManagersAndReceivers in exactly the reverse order, stopping the reconnect
     * task first and the log receiver last.
     */
    private void unregisterManagersReceivers() {
        TryToConnectWithotARTask.getInstance().stop();
        activityRecognitionManager.disconnect();
        eventReceiver.unregister();
        connectionManager.unregister(this);
        Log.unregisterEventReceiver(this);
    }

    /**
     * Initialize singletons, register receivers etc.
     */
    public void onStart() {
        // The start time is passed to Log as milliseconds since the epoch.
        appStarted = new Date();
        Log.setAppStart(appStarted.getTime());

        // Gson and preferences must exist before Config and tryToUpgrade, which read and write
        // flags in these preferences.
        gson = new Gson();
        preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // tryToUpgrade uses this object as its modern target, so it has to be created before that
        // call.
        config = new Config(this);

        relativeCalculator = new RelativeFuelRateCalculator();

        fuelRateCalculator = new FuelRateCalculator();

        mNotificationsManager = new NotificationsManager(this);

        // Maps API context whose retries stop after 5 seconds.
        geoApiContext = new GeoApiContext().setApiKey("YOUR_MAPS_API_KEY").setRetryTimeout(5L, TimeUnit.SECONDS);

        indicatorsHolder = new IndicatorsHolder();
        // getConfigManager creates the manager only if the field is null, so a repeated onStart
        // keeps the existing one.
        configManager = getConfigManager();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // XML defaults apply to every key until fetched values are activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Settings builder with no options set, so the library defaults apply.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        Utils.fetchRemoteConfig();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Runs after config and preferences exist and before any manager is created, so migrated
        // values are already saved in the modern Config when the managers are built.
        tryToUpgrade();

        createManagersAndReceivers();

        // With "force_exit" true, the managers are created but left unregistered; onRestore clears
        // the flag and registers them.
        if (!preferences.getBoolean("force_exit", false)) {
            registerManagersAndReceivers();
        }
        State.getInstance(this).setState(1);

        // Sent after registration, so the app's own receivers are listening for it unless
        // "force_exit" skipped registration.
        Utils.emitLocalEvent(this, "pro.bradazo.carmonitor.BROADCAST_EVENT.APP.START");

        // Replaces the in-memory timeline with the events parsed from the JSON stored in Config.
        timelineEvents = TimelineDataHelper.convertJsonToTimelineEventList(getConfig().loadTimelineEvents());

        // The profile refresh is asynchronous; on success ConfigManager receives the new profile.
        // Failures are ignored, so the next onStart decides again through needToUpdateProfile.
        if (configManager.needToUpdateProfile()) {

            Log.d(Constants.TAG, TAG + ":onStart() - needToUpdateProfile=true");
            RestClient.getInstance().getProfile(config.loadProfileId(), new Callback<Response<Profile>>() {
                @Override
                public void success(Response<Profile> profileResponse, retrofit.client.Response response) {
                    Profile profile = profileResponse.getTypedAnswer();
                    configManager.onProfileUpdated(profile);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            Log.d(Constants.TAG, TAG + ":onStart() - needToUpdateProfile=false");
        }

        // Asked only while the key is absent: a successful reply stores it, so later starts skip
        // the request, while a failure leaves it absent and the request is retried on the next
        // start.
        if (!preferences.contains("multi_profiled_account")) {
            RestClient.getInstance().listProfiles(new Callback<Response<ListProfilesResult>>() {
                @Override
                public void success(Response<ListProfilesResult> listProfilesResultResponse, retrofit.client.Response response) {
                    boolean isMultiProfileAccount = false;
                    if (listProfilesResultResponse != null &&
                            listProfilesResultResponse.getTypedAnswer() != null) {
                        // Any count other than exactly one counts as multi-profile, so 0 gives
                        // true, 1 gives false and 3 gives true. A null response or a null answer
                        // stores false.
                        isMultiProfileAccount = listProfilesResultResponse.getTypedAnswer().size() != 1;
                    }
                    setMultiProfiledAccount(isMultiProfileAccount);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    public GeoApiContext getGeoApiContext() {
        return geoApiContext;
    }

    /**
     * Stop the connection, release bluetooth, unregister receivers and managers
     */
    public void onExit() {
        Log.d(Constants.TAG, TAG + ":onExit()");

        // The stop-connection intent goes out before Bluetooth and the managers are released.
        Utils.sendStopConnectionIntent(this);

        boolean disabling = disableBluetoothIfHaveRights(this);
        // When the app did switch Bluetooth off, both markers are removed, including the
        // "bt_our_state" value that disableBluetoothIfHaveRights has just written.
        if (disabling) preferences.edit().remove("bt_our_state").remove("bt_enable_by_us").apply();

        unregisterManagersReceivers();
        // Called last, after the managers are unregistered.
        mNotificationsManager.remove(true);
    }

    /**
     * Clear the forced exit flag and register managers and receivers again.
     */
    public void onRestore() {
        Log.d(Constants.TAG, TAG + ":onRestore()");

        // The flag is cleared first so that the next onStart registers as well; the managers
        // registered here are the instances onStart already created.
        preferences.edit().putBoolean("force_exit", false).apply();

        registerManagersAndReceivers();
    }

    /**
     * Copies settings from the legacy "cfg" store into the current Config. It runs only when the
     * stored version is lower than 276, and each one-time step sets its own boolean flag in
     * preferences so it is not repeated on later upgrades.
     */
    private void tryToUpgrade() {

        // Only the storage is overridden: both general and profile values are read from the single
        // "cfg" file, with the same load methods as the current Config.
        final Config legacyConfig = new Config(this) {
            @Override
            protected SharedPreferences getGeneralPreferences() {
                return mContext.getSharedPreferences("cfg", Context.MODE_MULTI_PROCESS);
            }

            @Override
            protected SharedPreferences getProfilePreferences() {
                return getGeneralPreferences();
            }
        };

        // Alias for the static config, which must already be non-null here.
        final Config modernConfig = config;

        //Migrating last version
        int lastVersion;
        // The version number is itself copied once from the legacy store; after the flag is set,
        // it is read from the modern one.
        if (!preferences.getBoolean("version_migration_occurred", false)) {
            lastVersion = legacyConfig.loadLastVersion();
            modernConfig.saveLastVersion(lastVersion);
            preferences.edit().putBoolean("version_migration_occurred", true).apply();
        } else {
            lastVersion = modernConfig.loadLastVersion();
        }


        int currentVersion = 276;

        // A stored 0 saves 276 and returns before any migration. Any other value below 276 (for
        // example 250) saves 276 and runs every step below. Values of 276 or more skip everything.
        if (lastVersion < currentVersion || lastVersion == 0) {
            modernConfig.saveLastVersion(currentVersion);
            Log.d(Constants.TAG, "Detected upgrade: " + lastVersion + " -> " + currentVersion);
            if (lastVersion == 0) return;

            //Migrating profile id
            String profileId;
            // The profile id is copied once and only when valid; the flag is set even when the
            // legacy store has no id.
            if (!preferences.getBoolean("profile_migration_occurred", false)) {
                profileId = legacyConfig.loadProfileId();
                if (Utils.checkIsValidString(profileId)) {
                    modernConfig.saveProfileId(profileId);
                }
                preferences.edit().putBoolean("profile_migration_occurred", true).apply();
            } else {
                profileId = modernConfig.loadProfileId();
            }
            // Gates the copying of profile-bound values below and the engine-info request at the
            // end.
            boolean hasProfileId = Utils.checkIsValidString(profileId);

            //Clear protocol
            preferences.edit().remove("protocol_was_cleared").apply();

            //Parsing legacy protocol
            if (!preferences.getBoolean("converted_from_legacy", false)) {
                // If the legacy protocol cannot be converted (null), nothing is saved, but the
                // legacy protocol is still cleared and the flag is set.
                Protocol modernProtocol = Protocol.createFromLegacyProtocol(legacyConfig.loadLegacyProtocol());
                if (modernProtocol != null) {
                    modernConfig.saveProtocol(modernProtocol);
                }
                legacyConfig.clearProtocol();
                preferences.edit().putBoolean("converted_from_legacy", true).apply();
            }

            //Clear timeline
            if (!preferences.getBoolean("timeline_was_cleared", false)) {
                // The legacy timeline is cleared only once, guarded by its own flag.
                legacyConfig.clearTimeline();
                preferences.edit().putBoolean("timeline_was_cleared", true).apply();
            }

            //Last connection
            String lastConnection = legacyConfig.loadLastConnection();
            if (Utils.checkIsValidString(lastConnection)) {
                modernConfig.saveCurrentDeviceAddress(lastConnection);
            }

            // Trip counters and the trip sync time are dropped on every upgrade run.
            preferences.edit()
                    .remove("failed_trips_count")
                    .remove("trips_count")
                    .remove("trips_last_sync_time")
                    .apply();

            //Migrating config
            if (!preferences.getBoolean("config_migration_occurred", false)) {
                if (hasProfileId) {

                    String events = legacyConfig.loadTimelineEvents();
                    if (Utils.checkIsValidString(events)) {
                        modernConfig.saveTimelineEvents(events);
                    }

                    AutoInfo autoInfo = legacyConfig.loadAutoInfo();
                    if (autoInfo != null) {
                        modernConfig.saveAutoInfo(autoInfo);
                    }

                    BtConnectionParameters btConnectionParameters = legacyConfig.loadBtConnectionParameters();
                    if (btConnectionParameters != null) {
                        modernConfig.saveBtConnectionParameters(btConnectionParameters);
                    }

                    legacyConfig.loadCommandedEquivalence();

                    String deviceAddress = legacyConfig.loadCurrentDeviceAddress();
                    if (Utils.checkIsValidString(deviceAddress)) {
                        modernConfig.saveCurrentDeviceAddress(deviceAddress);
                    }

                    String deviceName = legacyConfig.loadCurrentDeviceName();
                    if (Utils.checkIsValidString(deviceName)) {
                        modernConfig.saveCurrentDeviceName(deviceName);
                    }

                    boolean dec = legacyConfig.loadDieselEngineConsumption();
                    modernConfig.saveDieselEngineConsumption(dec);

                    double ed = legacyConfig.loadEngineDisplacement();
                    modernConfig.saveEngineDisplacement(ed);

                    double fc = legacyConfig.loadFabricConsumption();
                    modernConfig.saveFabricConsumption(fc);

                    Integer ftank = legacyConfig.loadFuelTank();
                    if (ftank != null) {
                        modernConfig.saveFuelTank(ftank);
                    }

                    String ftype = legacyConfig.loadFuelType();
                    if (Utils.checkIsValidString(ftype)) {
                        modernConfig.saveFuelType(ftype);
                    }

                    String dtcs = legacyConfig.loadLastSentTroubles();
                    if (Utils.checkIsValidString(dtcs)) {
                        modernConfig.saveLastSentTroubles(dtcs);
                    }

                    long lst = legacyConfig.loadLastSyncTime();
                    modernConfig.saveLastSyncTime(lst);

                    double ltftb1 = legacyConfig.loadLTFTB1();
                    modernConfig.saveLTFTB1(ltftb1);

                    double ltftb2 = legacyConfig.loadLTFTB2();
                    modernConfig.saveLTFTB2(ltftb2);

                    Protocol protocol = legacyConfig.loadProtocol();
                    if (protocol != null) {
                        modernConfig.saveProtocol(protocol);
                    }

                    Vehicle.Transmission transmission = legacyConfig.loadTransmission();
                    if (transmission != null) {
                        modernConfig.saveTransmission(transmission);
                    }

                    double ve = legacyConfig.loadVolumetricEfficiency();
                    modernConfig.saveVolumetricEfficiency(ve);

                    // These three settings live in the default preferences; they are copied into
                    // Config (falling back to false, null and 1.0f when absent) and then removed
                    // from the default store.
                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    boolean uis = defaultPreferences.getBoolean("pref_use_own_init_string", false);
                    modernConfig.saveUseOwnInitString(uis);

                    String is = defaultPreferences.getString("pref_init_string", null);
                    if (Utils.checkIsValidString(is)) {
                        modernConfig.saveOwnInitString(is);
                    }

                    float mcc = defaultPreferences.getFloat("manual_consumption_coeff", 1.0f);
                    modernConfig.saveManualConsumptionCoeff(mcc);

                    defaultPreferences.edit()
                            .remove("pref_use_own_init_string")
                            .remove("pref_init_string")
                            .remove("manual_consumption_coeff")
                            .apply();

                }

                // Account-level values from here on are copied whether or not a profile id exists.
                int[] connectionsIntArr = legacyConfig.loadConnectionsIntArr();
                if (connectionsIntArr != null) {
                    modernConfig.saveConnectionsIntArr(connectionsIntArr);
                }

                int lsws = legacyConfig.loadLastSeenWizardScene();
                modernConfig.saveLastSeenWizardScene(lsws);

                String pdescs = legacyConfig.loadProfileDescs();
                if (Utils.checkIsValidString(pdescs)) {
                    modernConfig.saveProfileDescs(pdescs);
                }

                boolean slie = legacyConfig.loadSendLogsIntervalEnabled();
                modernConfig.saveSendLogsIntervalEnabled(slie);

                String token = legacyConfig.loadToken();
                if (Utils.checkIsValidString(token)) {
                    modernConfig.saveToken(token);
                }

                String email = legacyConfig.loadUserEmail();
                if (Utils.checkIsValidString(email)) {
                    modernConfig.saveUserEmail(email);
                }

                int uid = legacyConfig.loadUserID();
                // The legacy int id is saved as a string, for example 42 becomes "42".
                modernConfig.saveUserID(uid + "");

                String name = legacyConfig.loadUsername();
                if (Utils.checkIsValidString(name)) {
                    modernConfig.saveUsername(name);
                }

                boolean iw = legacyConfig.isWasWizard();
                modernConfig.saveWasWizard(iw);

                // Set before the legacy store is wiped, so the copy is never attempted again from
                // an emptied store.
                preferences.edit().putBoolean("config_migration_occurred", true).apply();

                //Deleting old config
                if (legacyConfig.getGeneralPreferences() != modernConfig.getGeneralPreferences() &&
                        legacyConfig.getGeneralPreferences() != modernConfig.getProfilePreferences()) {
                    Set<String> keys = legacyConfig.getGeneralPreferences().getAll().keySet();
                    SharedPreferences.Editor editor = legacyConfig.getGeneralPreferences().edit();
                    for (String key : keys) {
                        editor.remove(key);
                    }
                    editor.apply();
                }
            }

            //Requesting engine info
            if (hasProfileId) {
                // The request is sent with a null callback.
                RestClient.getInstance().getEngineInfo(profileId, null);
            }
        }
    }

    public static BradazoApp getInstance() {
        return instance;
    }

    public static Gson getGson() {
        return gson;
    }

    public IndicatorsHolder getIndicatorsHolder() {
        return indicatorsHolder;
    }

    public Date getAppStarted() {
        return appStarted;
    }

    public static Config getConfig() {
        return config;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public StatusManager getStatusManager() {
        return StatusManager.getInstance();
    }

    public NotificationsManager getNotificationsManager() {
        return mNotificationsManager;
    }

    public RelativeFuelRateCalculator getRelativeCalculator() {
        return relativeCalculator;
    }

    public static FuelRateCalculator getFuelRateCalculator() {
        return fuelRateCalculator;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return mFirebaseRemoteConfig;
    }

    /**
     * Lazily creates a single ConfigManager; onStart calls this method so that it reuses an
     * existing one.
     */
    public ConfigManager getConfigManager() {
        if (this.configManager == null) {
            this.configManager = new ConfigManager();
        }

        return this.configManager;
    }


    /**
     * @param ctx     Context for onClick events to start settings activity
     * @param action  Settings action
     * @param message Message with question about settings
     */
    public static void makeSettingsDialog(Context ctx, final String action, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setPositiveButton(ctx.getString(R.string.labelYes), (d, id) -> {
                Intent intent = new Intent(action);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                d.dismiss();
            })
            .setNegativeButton(ctx.getString(R.string.labelNo), (d, id) -> d.cancel());
        builder.create().show();
    }

    /**
     * Switches Bluetooth on only when an adapter exists, it is off, the user has allowed Bluetooth
     * handling, and Utils.canNotToConnect returns false. "bt_our_state" is written before enable
     * is called, and the result of enable is returned; in every other case the method returns
     * false.
     */
    public static boolean enableBluetoothIfHaveRights(Context context) {
        boolean z = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String btHandlingKey = context.getString(R.string.prefKeyBTHandle);
        boolean haveRights = BradazoApp.getPreferences().getBoolean(btHandlingKey, false);
        if (adapter != null && !adapter.isEnabled() && haveRights && !Utils.canNotToConnect(context)) {
            preferences.edit().putBoolean("bt_our_state", true).apply();
            z = adapter.enable();
        }
        return z;
    }

    /**
     * Switches Bluetooth off only when an adapter exists, it is on, handling is allowed, and
     * "bt_enable_by_us" is true; it returns the result of disable, otherwise false.
     */
    public static boolean disableBluetoothIfHaveRights(Context context) {
        boolean z = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String btHandlingKey = context.getString(R.string.prefKeyBTHandle);
        boolean haveRights = BradazoApp.getPreferences().getBoolean(btHandlingKey, false);
        if (adapter != null && adapter.isEnabled() && haveRights) {
            boolean weEnabled = BradazoApp.getPreferences().getBoolean("bt_enable_by_us", false);
            if (weEnabled) {
                preferences.edit().putBoolean("bt_our_state", true).apply();
                z = adapter.disable();
            }
        }
        return z;
    }


    /**
     * For "NETWORK_ACTION.UPLOAD" the wifi-only preference applies, so with wifi off and mobile
     * connected it returns false when wifi-only is on and true when it is off.
     * "NETWORK_ACTION.DOWNLOAD" accepts either network. Any other action returns false, and a null
     * action throws because equals is called on it.
     */
    public static boolean isNetworkAvailable(String andActionIs) {
        ConnectivityManager connManager = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        String wifiOnlyKey = getInstance().getString(R.string.prefKeyUseOnlyWifi);
        boolean wifiOnly = getPreferences().getBoolean(wifiOnlyKey, false);
        boolean ok = false;
        if (andActionIs.equals("NETWORK_ACTION.UPLOAD")) {
            if (wifiOnly) {
                ok = wifi != null && wifi.isConnected();
            } else {
                ok = (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
            }
        } else if (andActionIs.equals("NETWORK_ACTION.DOWNLOAD")) {
            ok = (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
        }
        return ok;
    }

    public static File getBradazoFolder(String type) {
        SharedPreferences preferences = getPreferences();
        // Once external storage has been seen mounted, the flag stays true and is never reset
        // here.
        if (!preferences.getBoolean("is_external_storage_available", false)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                preferences.edit().putBoolean("is_external_storage_available", true).apply();
            }
        }

        // The type argument is used only for the external directory; the internal files directory
        // ignores it.
        File dir = preferences.getBoolean("is_external_storage_available", false) ? getInstance().getExternalFilesDir(type) : getInstance().getFilesDir();

        return dir;
    }

    /**
     * Gets the default Tracker for this application (Analytics).
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker1);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    public void putInCache(@NonNull String tag, @NonNull Object object, long expireDate) {
        Log.d(TAG, "putInCache with tag " + tag);
        // Any existing entry is dropped first, so a past expireDate removes the old value and
        // stores nothing. For example, an expireDate of now minus 1000 leaves the tag absent.
        if (lruCache.get(tag) != null) {
            lruCache.remove(tag);
        }
        if (expireDate > System.currentTimeMillis()) {
            lruCache.put(tag, new Pair<>(expireDate, object));
        }
    }

    /**
     * Returns null for an unknown tag or an expired one, removing the entry in both cases. A value
     * of another type makes Class.cast throw ClassCastException.
     */
    public <T> T getFromCache(@NonNull String tag, Class<T> classOfT) {
        Log.d(TAG, "getFromCache with tag " + tag);
        Pair<Long, Object> cachedPair = lruCache.get(tag);
        T result;
        if (cachedPair == null) {
            lruCache.remove(tag);
            result = null;
        } else if (cachedPair.first < System.currentTimeMillis()) {
            lruCache.remove(tag);
            result = null;
        } else {
            result = classOfT.cast(cachedPair.second);
        }

        return result;
    }

    public static void saveTimelineEvents(LinkedList<TimelineEvent> timelineEvents) {
        BradazoApp.timelineEvents = timelineEvents;
        // The list is replaced in memory and also persisted to Config as Gson JSON, so onStart
        // reloads it.
        String json = getGson().toJson(timelineEvents);
        getConfig().saveTimelineEvents(json);
    }

    public static LinkedList<TimelineEvent> loadTimelineEvents() {
        // Returns the shared list itself, so changes made to it are visible to every caller but
        // are only persisted through saveTimelineEvents.
        return timelineEvents;
    }

    public void setMultiProfiledAccount(boolean multiProfiledAccount) {
        preferences.edit().putBoolean("multi_profiled_account", multiProfiledAccount).apply();
    }

    public boolean isMultiProfiledAccount() {
        // Defaults to true while the key is absent, that is, until listProfiles has succeeded
        // once.
        return preferences.getBoolean("multi_profiled_account", true);
    }

    public void invalidateCache() {
        // Drops every entry, expired or not.
        lruCache.evictAll();
    }

}
