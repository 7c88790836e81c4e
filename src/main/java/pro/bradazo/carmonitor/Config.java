/*
 * Persists the app's settings in Android SharedPreferences across three kinds of files. A
 * "workspace" file holds dashboard panels as JSON strings under keys "panel<N>". A
 * "general_preferences" file holds account and app-wide values. A per-profile file is named from
 * the stored profile id. Most accessors pick their file through getGeneralPreferences or
 * getProfilePreferences and then call the private typed save/load overloads, which store objects
 * as Gson JSON and delete the key when given a null String or object. Profile-scoped values
 * therefore follow whatever id saveProfileId last stored. The class also counts trips by combining
 * timeline events with unsent Realm trips, and keeps an eight-bucket histogram of connection
 * hours.
 */
package pro.bradazo.carmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

import pro.bradazo.carmonitor.connection.BtConnectionParameters;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.logic.FuelRateCalculator;
import pro.bradazo.carmonitor.models.AutoInfo;
import pro.bradazo.carmonitor.models.Vehicle;
import pro.bradazo.carmonitor.obd.LegacyProtocol;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

/**
 * Holds only a Context and keeps no values of its own, so separate instances read and write the
 * same preference files and see each other's changes.
 */
public class Config {
    @Deprecated
    public static final String PREFS_NAME = "cfg";
    /**
     * Workspace file that holds only panel entries; saveWorkspace wipes it completely before each
     * write.
     */
    public static final String PREFS_NAME_WORKSPACE = "workspace";
    /**
     * Profile-scoped keys under which the last sent trouble strings are kept as plain text.
     */
    private static final String LAST_SENT_TROUBLES = "LAST_SENT_TROUBLES";
    private static final String LAST_SENT_PENDING_TROUBLES = "LAST_SENT_PENDING_TROUBLES";

    private static final String TAG = Config.class.getSimpleName();

    /**
     * Used for both getSharedPreferences and asset access, so any Context of the app works.
     */
    public Context mContext;

    public Config(Context context) {
        this.mContext = context;
    }

    /**
     * Возвращает рабочее прастранство, последовательно упорядоченное
     */
    public List<PanelConfiguration> loadWorkspace() {
        // Panels are rebuilt from every "panel<N>" entry and sorted by N. If saveWorkspace skipped
        // a null entry, the keys might be panel0 and panel2; they still load in order and the gap
        // closes, giving a two-element list.
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME_WORKSPACE, Context.MODE_PRIVATE);
        // The keys are the text after "panel". Shorter keys come first, so numeric keys are
        // ordered as numbers: "0", "1", "2", "10".
        Map<String, PanelConfiguration> result = new TreeMap<>(
                (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        // Keys without the "panel" prefix are ignored, so other entries in this file do not break
        // loading.
        for (String key : pref.getAll().keySet()) {
            if (key.startsWith("panel")) {
                String json = pref.getString(key, "{}");

                try {
                    // replace removes every occurrence of "panel", leaving only the index for keys
                    // written by saveWorkspace; for example "panel3" becomes "3".
                    result.put(key.replace("panel", ""), PanelConfiguration.factory(json));
                } catch (JSONException e) {
                    Log.e(Constants.TAG, "Config:loadWorkspace() - can't parse " + json);
                    // A broken entry is deleted so it is not parsed again and logged on every
                    // later load.
                    pref.edit().remove(key).apply();
                }
            }
        }

        // An empty map means nothing was saved or every entry failed to parse, so the bundled
        // defaults are returned; they are not written back here.
        return result.size() == 0 ? loadDefaultWorkspace() : new ArrayList<PanelConfiguration>(result.values());
    }

    /**
     * Reads the asset as a JSON array and builds one panel from each element's string form,
     * keeping the array order.
     */
    private List<PanelConfiguration> loadDefaultWorkspace() {
        ArrayList<PanelConfiguration> result = new ArrayList<PanelConfiguration>(5);
        try (InputStream is = mContext.getAssets().open("defaultWorkspace.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONArray rootArray = new JSONArray(builder.toString());
            for (int i = 0; i < rootArray.length(); i++) {
                PanelConfiguration panel = PanelConfiguration.factory(rootArray.getString(i));
                result.add(panel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Сохранение рабочего пространста
     */
    public void saveWorkspace(List<PanelConfiguration> panels) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME_WORKSPACE, Context.MODE_PRIVATE).edit();
        // Clearing first stops stale higher indices from coming back. Without it, saving three
        // panels over an earlier five would leave panel3 and panel4 in the file.
        editor.clear();
        for (int i = 0; i < panels.size(); i++) {
            // A null entry writes no key for its index, so that position is dropped on the next
            // load.
            if (panels.get(i) == null) {
                continue;
            }
            editor.putString("panel" + i, panels.get(i).serialize());
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // panels for the next loadWorkspace.
        editor.apply();
    }

    /**
     * The total is the number of TimelineTrip events in the timeline plus the Realm trips not yet
     * uploaded for the current profile id; for example, 2 timeline trips and 3 unsent trips give
     * 5.
     */
    public int getLocalTripsCount() {
        int count = 0;
        List<TimelineEvent> events = BradazoApp.loadTimelineEvents();
        for(TimelineEvent event: events) {
            if(event instanceof TimelineTrip) {
                count++;
            }
        }
        // The Realm is closed in finally, so it is released even if the count query throws.
        Realm realm = RealmProvider.getTripsRealm(BradazoApp.getInstance());
        try {
            // With no profile this is the default "" read from the general file, and that empty id
            // is passed to the query unchanged.
            String uId = loadProfileId();
            count += TripsHelper.getNotUploadedCount(realm, uId);
        } finally {
            realm.close();
        }

        return count;
    }

    /**
     * Answers whether getLocalTripsCount would be above zero, but stops at the first timeline trip
     * and opens Realm only when the timeline holds none.
     */
    public boolean checkTripWasOccurred() {
        List<TimelineEvent> events = BradazoApp.loadTimelineEvents();

        boolean occured = false;

        for(TimelineEvent event: events) {
            if(event instanceof TimelineTrip) {
                occured = true;
                break;
            }
        }

        if(!occured) {
            Realm realm = RealmProvider.getTripsRealm(BradazoApp.getInstance());
            try {
                final String uId = loadProfileId();
                int count = TripsHelper.getNotUploadedCount(realm, uId);
               if(count > 0) {
                   occured = true;
               }
            } finally {
                realm.close();
            }
        }

        return occured;
    }

    protected SharedPreferences getGeneralPreferences() {
        // Single file shared by all profiles; it also serves as the profile file when no valid
        // profile id exists.
        return mContext.getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
    }

    protected SharedPreferences getProfilePreferences() {
        // For an id of "42" the file is "profile_42_preferences". Values saved while the id is
        // invalid land in the general file and are no longer read once an id is stored.
        String profileId = loadProfileId();

        final SharedPreferences sharedPreferences;

        if(Utils.checkIsValidString(profileId)) {
            final String prefName = "profile_" + profileId + "_preferences";
            sharedPreferences = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        } else {
            sharedPreferences = getGeneralPreferences();
        }

        return sharedPreferences;
    }

    /**
     * A null value deletes the key, so later loads return the caller's default; clearCurrentDevice
     * depends on this.
     */
    private void save(SharedPreferences preferences, String key, String value) {
        if (value == null) {
            remove(preferences, key);
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    private String load(SharedPreferences preferences, String key, String defvalue) {
        // getString throws ClassCastException if the key was stored with another type;
        // loadLastSeenWizardScene guards against this for its int key.
        return preferences.getString(key, defvalue);
    }

    private long load(SharedPreferences preferences, String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    private void save(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    private void save(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private boolean load(SharedPreferences preferences, String key, boolean defvalue) {
        return preferences.getBoolean(key, defvalue);
    }

    private void save(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private int load(SharedPreferences preferences, String key, int defvalue) {
        return preferences.getInt(key, defvalue);
    }

    /**
     * Boxed arguments such as Integer match this Object overload rather than the int one, because
     * overload selection tries matches without unboxing first. saveAge(30) therefore stores the
     * JSON string "30", and saveAge(null) deletes the key.
     */
    private void save(SharedPreferences preferences, String key, Object object) {
        if (object == null) {
            remove(preferences, key);
        } else {
            save(preferences, key, new Gson().toJson(object));
        }
    }

    /**
     * All keys are removed through one editor and a single apply.
     */
    public void remove(SharedPreferences preferences, String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    private <A> A load(SharedPreferences preferences, String key, Class<A> type) {
        // A missing key reads as "", which returns null without calling Gson; malformed JSON makes
        // fromJson throw to the caller.
        String sVal = load(preferences, key, "");
        return !sVal.isEmpty() ? new Gson().fromJson(sVal, type) : null;
    }

    public void saveSendLogsIntervalEnabled(boolean enabled) {
        save(getGeneralPreferences(), "send_logs_interval_enabled", enabled);
    }

    public boolean loadSendLogsIntervalEnabled() {
        return load(getGeneralPreferences(), "send_logs_interval_enabled", false);
    }

    public void saveAutoInfo(AutoInfo autoInfo) {
        // AutoInfo is stored as Gson JSON in the profile file, and passing null deletes it.
        save(getProfilePreferences(), "auto_info", autoInfo);
    }

    public AutoInfo loadAutoInfo() {
        return load(getProfilePreferences(), "auto_info", AutoInfo.class);
    }

    public void saveLastSentTroubles(String troubles) {
        save(getProfilePreferences(), LAST_SENT_TROUBLES, troubles);
    }

    public void saveLastSentPendingTroubles(String troubles) {
        save(getProfilePreferences(), LAST_SENT_PENDING_TROUBLES, troubles);
    }


    @NonNull
    public String loadLastSentTroubles() {
        return load(getProfilePreferences(), LAST_SENT_TROUBLES, "");
    }

    @NonNull
    public String loadLastSentPendingTroubles() {
        return load(getProfilePreferences(), LAST_SENT_PENDING_TROUBLES, "");
    }

    public void saveProtocol(Protocol protocol) {
        // Goes through the Object overload, so the protocol is stored as Gson JSON under the same
        // "protocol" key that loadLegacyProtocol reads.
        save(getProfilePreferences(), "protocol", protocol);
    }


    /**
     * Returns null and deletes the stored entry when it cannot be parsed or has a missing name or
     * the literal name "null", so callers always get either a named protocol or null.
     */
    public Protocol loadProtocol() {
        Protocol protocol = null;

        try {
            protocol = load(getProfilePreferences(), "protocol", Protocol.class);
            if (protocol != null) {
                boolean clearProtocol = false;

                if (protocol.getName() == null) {
                    Log.e(Constants.TAG, TAG + " - protocol name = null");
                    clearProtocol = true;
                } else if ("null".equals(protocol.getName())) {
                    Log.e(Constants.TAG, TAG + " - protocol name = \"null\"");
                    clearProtocol = true;
                }

                if (clearProtocol) {
                    clearProtocol();
                    protocol = null;
                }
            }
        } catch (Exception e) {
            // A parse failure happens before protocol is assigned, so null is returned after the
            // unreadable entry is removed.
            clearProtocol();
        }

        return protocol;
    }

    public void clearProtocol() {
        remove(getProfilePreferences(), "protocol");
    }

    public void setAllProtocolsPassed(boolean passed) {
        // Profile-scoped flag; it reads as false until it is saved.
        save(getProfilePreferences(), "all_protocols_passed", passed);
    }

    public boolean checkAllProtocolsPassed() {
        return load(getProfilePreferences(), "all_protocols_passed", false);
    }

    /**
     * Reads only the older "lastConnectionMac" key; current code stores the device under
     * "currentDevice".
     */
    @Deprecated
    public String loadLastConnection() {
        return load(getProfilePreferences(), "lastConnectionMac", "");
    }

    public void saveCurrentDeviceAddress(String macAddress) {
        save(getProfilePreferences(), "currentDevice", macAddress);
    }

    public void saveCurrentDeviceName(String name) {
        save(getProfilePreferences(), "currentDeviceName", name);
    }

    public void saveCurrentDevice(String macAddress, String name) {
        // The two values are written by separate apply calls to the same profile file.
        saveCurrentDeviceAddress(macAddress);
        saveCurrentDeviceName(name);
    }

    public String loadCurrentDeviceAddress() {
        return load(getProfilePreferences(), "currentDevice", "");
    }

    public String loadCurrentDeviceName() {
        return load(getProfilePreferences(), "currentDeviceName", "");
    }

    public boolean hasCurrentDevice() {
        // Reads "" both when no device was saved and after clearCurrentDevice, so either case
        // returns false.
        String deviceAddress = loadCurrentDeviceAddress();
        return !(deviceAddress == null || deviceAddress.isEmpty());
    }

    public void clearCurrentDevice() {
        // Both values are null, so the String save overload removes both keys instead of storing
        // empty strings.
        saveCurrentDevice(null, null);
    }

    public void saveEngineDisplacement(double displacement) {
        // The value is stored as a float, so precision is lost; 1.6 comes back from
        // loadEngineDisplacement as 1.600000023841858.
        float disp = (float) displacement;
        getProfilePreferences().edit().putFloat("engine_displacement", disp).apply();
        // A running calculator is updated at once with the full double value, while later reads
        // get the float-rounded copy.
        FuelRateCalculator fuelRateCalculator = BradazoApp.getFuelRateCalculator();
        if(fuelRateCalculator != null) {
            fuelRateCalculator.updateEngineDisplacement(displacement);
        }
    }

    public double loadEngineDisplacement() {
        // Uses 1.6 litres when nothing was saved for this profile.
        return getProfilePreferences().getFloat("engine_displacement", 1.6f);
    }

    public void saveFabricConsumption(double value) {
        // Stored as the double's text, such as "7.5", and parsed back with Double.valueOf.
        save(getProfilePreferences(), "fabric_consumption", String.valueOf(value));
    }

    public double loadFabricConsumption() {
        String buf = load(getProfilePreferences(), "fabric_consumption", "");
        // Uses 7.0 when the key is absent; text that is not a number makes Double.valueOf throw
        // NumberFormatException.
        double val = buf.isEmpty() ? 7.0d : Double.valueOf(buf);
        return val;
    }

    public void saveLTFTB1(double value) {
        save(getProfilePreferences(), "ltft_b1", String.valueOf(value));
    }

    public double loadLTFTB1() {
        String buf = load(getProfilePreferences(), "ltft_b1", "");
        // Uses 0.0 when the key is absent; the value is kept per profile like the other tuning
        // values.
        double val = buf.isEmpty() ? 0.0d : Double.valueOf(buf);
        return val;
    }

    public void saveLTFTB2(double value) {
        save(getProfilePreferences(), "ltft_b2", String.valueOf(value));
    }

    public double loadLTFTB2() {
        String buf = load(getProfilePreferences(), "ltft_b2", "");
        double val = buf.isEmpty() ? 0.0d : Double.valueOf(buf);
        return val;
    }

    public double loadCommandedEquivalence() {
        String buf = load(getProfilePreferences(), "commanded_equivalence", "");
        // Reads "commanded_equivalence" in the same text format as the other tuning values, with
        // 0.0 when it is absent.
        double val = buf.isEmpty() ? 0.0d : Double.valueOf(buf);
        return val;
    }

    public void saveVolumetricEfficiency(double value) {
        save(getProfilePreferences(), "volumetric_efficiency", String.valueOf(value));
    }

    public double loadVolumetricEfficiency() {
        String buf = load(getProfilePreferences(), "volumetric_efficiency", "");
        // Uses 0.85 when no value was saved.
        double val = buf.isEmpty() ? 0.85d : Double.valueOf(buf);
        return val;
    }

    public void saveAvgConsumption(double value) {
        // Negative values are stored as "0" (the int text), while others keep double text such as
        // "6.2".
        if (value < 0) {
            save(getProfilePreferences(), "avg_consumption", String.valueOf(0));
        } else {
            save(getProfilePreferences(), "avg_consumption", String.valueOf(value));
        }
    }

    public void saveTimelineEvents(String vals) {
        // Holds the whole timeline as one string in the profile file; clearTimeline deletes it,
        // after which loadTimelineEvents returns "".
        save(getProfilePreferences(), "timeline_events", vals);
    }

    public void clearTimeline() {
        remove(getProfilePreferences(), "timeline_events");
    }

    public String loadTimelineEvents() {
        return load(getProfilePreferences(), "timeline_events", "");
    }


    public void saveTransmission(Vehicle.Transmission transmission) {
        // Uses the app's shared Gson instance, as does loadTransmission, rather than a new Gson
        // like the private helpers.
        String transmissionStr = BradazoApp.getGson().toJson(transmission);
        save(getProfilePreferences(), "transmission", transmissionStr);
    }

    public Vehicle.Transmission loadTransmission() {
        String transmissionStr = load(getProfilePreferences(), "transmission", "");
        // A missing key gives null rather than a default transmission.
        return !transmissionStr.isEmpty() ?
                BradazoApp.getGson().fromJson(transmissionStr, Vehicle.Transmission.class) : null;
    }

    public void saveLastSyncTime(long lastSyncTime) {
        save(getProfilePreferences(), "last_sync_time", lastSyncTime);
    }

    public long loadLastSyncTime() {
        // Returns 0 when this profile has never synced.
        return load(getProfilePreferences(), "last_sync_time", 0L);
    }

    public void saveFuelType(String value) {
        save(getProfilePreferences(), "fuel_type", value);
    }

    public String loadFuelType() {
        return load(getProfilePreferences(), "fuel_type", "");
    }

    public void saveFuelTank(Integer value) {
        // A null value leaves any stored tank size unchanged, so this method cannot clear the
        // value.
        if (value != null) {
            save(getProfilePreferences(), "fuel_tank", String.valueOf(value));
        }
    }

    public Integer loadFuelTank() {
        String value = load(getProfilePreferences(), "fuel_tank", "");
        // For example "60" returns 60; with no stored value null is returned instead of a number.
        return !value.isEmpty() ? Integer.valueOf(value) : null;
    }

    public void saveDieselEngineConsumption(boolean val) {
        save(getProfilePreferences(), "diesel_engine_consumption", val);
    }

    public boolean loadDieselEngineConsumption() {
        return load(getProfilePreferences(), "diesel_engine_consumption", false);
    }

    public void saveBtConnectionParameters(BtConnectionParameters bluetoothConnectionParameters) {
        // Stored as Gson JSON; clearBtConnectionParameters deletes it and
        // loadBtConnectionParameters then returns null.
        save(getProfilePreferences(), "bluetooth_connection_parameters", bluetoothConnectionParameters);
    }

    public BtConnectionParameters loadBtConnectionParameters() {
        return load(getProfilePreferences(), "bluetooth_connection_parameters", BtConnectionParameters.class);
    }

    public void clearBtConnectionParameters() {
        remove(getProfilePreferences(), "bluetooth_connection_parameters");
    }

    /**
     * @param val true, if the unknown protocol was already sent
     */
    public void saveUnknownProtocolWasSent(boolean val) {
        // Profile-scoped flag that reads as false until it is set.
        save(getProfilePreferences(), "unknown_protocol_was_sent", val);
    }

    /**
     * @return true, if the unknown protocol was already sent
     */
    public boolean loadUnknownProtocolWasSent() {
        return load(getProfilePreferences(), "unknown_protocol_was_sent", false);
    }

    /**
     * @param val same as returned by loadOwnInitStringWasSent()
     */
    public void saveOwnInitStringWasSent(boolean val) {
        // Profile-scoped flag that reads as false until it is set.
        save(getProfilePreferences(), "own_init_string_was_sent", val);
    }

    /**
     * @return true, if own init string was already sent
     */
    public boolean loadOwnInitStringWasSent() {
        return load(getProfilePreferences(), "own_init_string_was_sent", false);
    }


    /* Reads a protocol saved in the legacy format */
    @Deprecated
    public LegacyProtocol loadLegacyProtocol() {
        // Treats the stored value as legacy only when it is a JSON object with exactly one
        // property, "type", read as an int; for example {"type":3} gives a LegacyProtocol built
        // from 3. An object with several properties is logged and gives null.
        LegacyProtocol protocol = null;
        String val = load(getProfilePreferences(), "protocol", "");
        if (!val.isEmpty()) {
            try {
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(val);
                // check if saved protocol has old format
                if (jsonObject.entrySet().size() == 1) {
                    JsonElement type = jsonObject.get("type");
                    if (type != null) {
                        protocol = new LegacyProtocol(type.getAsInt());
                    }
                } else {
                    Log.d(Constants.TAG, TAG + ": loadLegacyProtocol() - size of jsonObject=" + jsonObject.entrySet().size());
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, e.getMessage() + "\nnot valid protocol string: " + val);
                // Any parse or cast failure, such as a non-object value or a non-integer type,
                // deletes the shared "protocol" key, which loadProtocol also reads.
                clearProtocol();
            }
        }
        return protocol;
    }



    public void saveAuthByPhone(boolean value) {
        // Kept in the general file, so it applies across profiles.
        save(getGeneralPreferences(), "auth_by_phone", value);
    }
    public boolean loadIsAuthByPhone() {
        return load(getGeneralPreferences(), "auth_by_phone", false);
    }

    public void saveUsername(String name) {
        save(getGeneralPreferences(), "username", name);
    }

    public String loadUsername() {
        return load(getGeneralPreferences(), "username", "");
    }

    public void saveUserEmail(String email) {
        // The placeholder address is never stored, so an earlier real email is kept. A null email
        // is not equal to it and therefore deletes the key.
        if (!TextUtils.equals(email,
                "without-email@app.example")) //prevent updating of fake email if user sign in by phone
        {
            save(getGeneralPreferences(), "useremail", email);
        }
    }

    public String loadUserEmail() {
        return load(getGeneralPreferences(), "useremail", "");
    }

    public void savePhoneNumber(String name) {
        save(getGeneralPreferences(), "phoneNumber", name);
    }

    public String loadPhoneNumber() {
        return load(getGeneralPreferences(), "phoneNumber", "");
    }

    public void saveAge(Integer age) {
        // Goes through the Object overload, so the age is saved as JSON text and null removes it.
        save(getGeneralPreferences(), "age", age);
    }

    public void saveExperience(Integer experience) {
        // Like saveAge, the Integer goes through the Object overload and is stored as JSON text.
        save(getGeneralPreferences(), "experience", experience);
    }

    public void saveAgeSceneWasShown(boolean wasShown) {
        save(getGeneralPreferences(), "age_scene_was_shown", wasShown);
    }

    public boolean loadAgeSceneWasShown() {
        return load(getGeneralPreferences(), "age_scene_was_shown", false);
    }


    public void saveUserID(String id) {
        // Stored as a String, so loadUserID has to parse it back.
        save(getGeneralPreferences(), "uid", id);
    }

    public int loadUserID() {
        String userIdStr = load(getGeneralPreferences(), "uid", "");
        // A missing id gives -1; a non-numeric stored id makes parseInt throw
        // NumberFormatException.
        return userIdStr.isEmpty() ? -1 : Integer.parseInt(userIdStr);
    }

    public boolean isUser() {
        // Requires both a stored email and a stored token; either one alone gives false.
        return !loadUserEmail().isEmpty() &&
                !loadToken().isEmpty();
    }

    public void saveToken(String token) {
        save(getGeneralPreferences(), "token", token);
    }

    public String loadToken() {
        return load(getGeneralPreferences(), "token", "");
    }

    public boolean hasToken() {
        return !loadToken().isEmpty();
    }

    public void saveProfileId(String profileId) {
        // Changing this id switches which file getProfilePreferences uses for every profile-scoped
        // value.
        save(getGeneralPreferences(), "profileId", profileId);
    }

    public String loadProfileId() {
        return load(getGeneralPreferences(), "profileId", "");
    }

    public boolean hasProfileId() {
        String profileId = loadProfileId();
        // The same check decides in getProfilePreferences whether a per-profile file is used.
        return Utils.checkIsValidString(profileId);
    }

    // этот метод сохраняет флаг в зависимости от того, проходил
    // ли пользователь визард конфигурации автомобиля
    public void saveWasWizard(boolean isWasWizard) {
        save(getGeneralPreferences(), "isWasWizard", isWasWizard);
    }
    // этот метод возвращает значение флага проходил ли пользователь визард конфигурации автомобиля
    public boolean isWasWizard() {
        return load(getGeneralPreferences(), "isWasWizard", false);
    }

    public int loadLastVersion() {
        // Returns 0 when no version has been saved yet.
        return getGeneralPreferences().getInt("version", 0);
    }

    public void saveLastVersion(int version) {
        getGeneralPreferences().edit().putInt("version", version).apply();
    }

    public void saveLastSeenWizardScene(int scene) {
        save(getGeneralPreferences(), "last_seen_wizard_scene", scene);
    }

    public int loadLastSeenWizardScene() {
        int i = 0;
        try {
            // A value stored under this key with another type throws ClassCastException, which is
            // caught so that 0 is returned.
            i = load(getGeneralPreferences(), "last_seen_wizard_scene", 0);
        } catch (ClassCastException e) {
        }
        return i;
    }

    public void saveProfileDescs(String value) {
        // Kept in the general file, independent of the current profile.
        save(getGeneralPreferences(), "profile_descriptions", value);
    }

    public String loadProfileDescs() {
        return load(getGeneralPreferences(), "profile_descriptions", "");
    }

    /**
     * The smart time is realized. It saves a number of connections for specific time intervals.
     *
     * @return an array of 8 numbers.
     */
    public int[] loadConnectionsIntArr() {
        // The default text splits into eight zeros. The returned length follows the stored text,
        // and parseInt throws on a piece that is not a number.
        String[] connectionsStrArr = load(getGeneralPreferences(), "connection_times", "0.0.0.0.0.0.0.0").split("\\.");
        int[] connectionsIntArr = new int[connectionsStrArr.length];
        for (int i = 0; i < connectionsIntArr.length; i++) {
            String s = connectionsStrArr[i];
            connectionsIntArr[i] = Integer.parseInt(s);
        }
        return connectionsIntArr;
    }

    /**
     * Saves the array as 8 dot-separated numbers, one per 3-hour interval of the day
     * (0-2 hours, 3-5 hours, 6-8 hours, ...).
     *
     * @param intArr array of 8 connection counts
     */
    public void saveConnectionsIntArr(int[] intArr) {
        // Arrays of any other length are only logged and not saved, so the stored text always has
        // eight parts when it comes from here.
        if (intArr.length != 8) {
            Log.e(TAG, "saveConnectionsIntArr(): length != 8");
        } else {
            // For example [1,0,2,0,0,0,0,3] becomes "1.0.2.0.0.0.0.3".
            String value = "";
            for (int i = 0; i < intArr.length; i++) {
                int connectionTimes = intArr[i];
                if (i == 0) {
                    value += Integer.toString(connectionTimes);
                } else {
                    value += "." + Integer.toString(connectionTimes);
                }
            }
            save(getGeneralPreferences(), "connection_times", value);
        }
    }

    /**
     * Increments the connection count of the current 3-hour interval
     */
    public void saveConnectionHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // the current hour from the Calendar
        // For example 14:xx gives 14 / 3 = 4, the 12-14 bucket; hour 23 gives bucket 7, the last
        // index.
        int hourGroup = currentHour / 3;
        int[] connectionsIntArr = loadConnectionsIntArr(); // подгружает весь массив из памяти
        // This read, increment and write relies on the loaded array having eight entries.
        connectionsIntArr[hourGroup]++;
        saveConnectionsIntArr(connectionsIntArr);
    }

    /**
     * Counts the time that we're connect to the device
     *
     * @return the maximum number in the connection time interval
     */
    public int loadMaxConnectionCount() {
        int[] connectionsIntArr = loadConnectionsIntArr();
        // Starting at 0 makes a histogram of all zeros return 0.
        int mx = 0;
        for (int connectionTimes : connectionsIntArr) {
            if (connectionTimes > mx) {
                mx = connectionTimes;
            }
        }
        return mx;
    }

    /**
     * Returns the number of times for a whole day.
     *
     * @return int res number of times
     */
    public int loadConnectionCount() {
        int[] connectionsIntArr = loadConnectionsIntArr();
        int res = 0;
        for (int connectionTimes : connectionsIntArr) {
            // The sum covers all eight buckets, so it counts every recorded connection regardless
            // of the day.
            res += connectionTimes;
        }
        return res;
    }

    /**
     * Get the current connection time for a specific time interval
     *
     * @return the number of times for an interval
     */
    public int loadConnectionCountAtCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);// the current hour from the Calendar
        // Uses the same hour-to-bucket mapping as saveConnectionHour, so it reads the bucket that
        // a connection made now would increment.
        int hourGroup = currentHour / 3;
        int[] connectionsIntArr = loadConnectionsIntArr();
        return connectionsIntArr[hourGroup];
    }

    public void saveUseOwnInitString(boolean value) {
        save(getProfilePreferences(), "pref_use_own_init_string", value);
    }

    public boolean isOwnInitStringUsed() {
        // Profile-scoped and false by default; the string itself is read by getOwnInitString,
        // which returns "" when none is stored.
        return load(getProfilePreferences(), "pref_use_own_init_string", false);
    }

    public void saveOwnInitString(String initString) {
        save(getProfilePreferences(), "pref_init_string", initString);
    }

    public String getOwnInitString() {
        return load(getProfilePreferences(), "pref_init_string", "");
    }

    public void saveUseCAN(boolean value) {
        save(getProfilePreferences(), "pref_use_can", value);
    }

    public boolean isCANUsed() {
        // Defaults to true, unlike the other profile flags, which default to false.
        return load(getProfilePreferences(), "pref_use_can", true);
    }

    public void saveManualConsumptionCoeff(float coeff) {
        // Stored as a float; the live calculator, if the app has one, is updated so the new value
        // takes effect without a reload.
        getProfilePreferences().edit().putFloat("manual_consumption_coeff", coeff).apply();

        FuelRateCalculator calculator = BradazoApp.getFuelRateCalculator();
        if(calculator != null) {
            calculator.updateManualConsumptionCoeff(coeff);
        }
    }

    public float loadManualConsumptionCoefficient() {
        // Uses 1 when no coefficient has been saved.
        return getProfilePreferences().getFloat("manual_consumption_coeff", 1f);
    }

    public void saveCurrentTripsCount(int count) {
        // Kept in the general file, so the count is shared across profiles.
        save(getGeneralPreferences(), "trips_count", count);
    }

    public int loadCurrentTripsCount() {
        return load(getGeneralPreferences(), "trips_count", 0);
    }

    public void saveVin(String vin) {
        save(getProfilePreferences(), "vin", vin);
    }

    public String loadVin() {
        // Returns the text "unknown" rather than "" when no VIN was saved for this profile.
        String vin = load(getProfilePreferences(), "vin", "unknown");
        return vin;
    }

    /**
     * Saves the index of "yes" variant as a user answers what is the index
     * of button he pressed when his profile gets activated.
     *
     * @param yesAnswerIndex index of "yes" button
     */
    public void saveIndexOfYesAnswer(int yesAnswerIndex) {
        // Kept in the general file, so the stored index is shared across profiles.
        save(getGeneralPreferences(), "yes_answer", yesAnswerIndex);
    }

    public int loadIndexOfYesAnswer() {
        // Returns -1 when the answer was never saved.
        int yesAnswerIndex = load(getGeneralPreferences(), "yes_answer", -1);
        return yesAnswerIndex;
    }


}
