/*
 * Detects which OBD communication protocol a connected device answers to, builds a Protocol
 * holding that protocol's command set, and uses it to read trouble codes and the VIN.
 * detectProtocol first tries the protocol saved in the app config, then falls back to
 * detectAndInitProtocol. That method walks standard ids 0 to 12, then the non-standard protocols
 * from the database, then retries with withoutTimings set the candidates that timed out.
 * Non-standard candidates are ranked by checkIndicatorValues, which reads eight engine values and
 * scores how plausible each one is. Indicator lookups fall back to the lazily built shared
 * standard protocol. Every step talks to one OBDDevice in sequence, so each init call reconfigures
 * the device for whatever comes next.
 */
package pro.bradazo.carmonitor.obd;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;
import pro.bradazo.carmonitor.connection.exceptions.TimeoutException;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.ProtocolDetectionInfo;
import pro.bradazo.carmonitor.db.DAO.IndicatorInfoDB;
import pro.bradazo.carmonitor.db.DAO.ProtocolDB;
import pro.bradazo.carmonitor.db.ProtocolsHelper;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.EngineLoad;
import pro.bradazo.carmonitor.indicators.IntakeManifoldPressure;
import pro.bradazo.carmonitor.indicators.LongTermFuelBank1;
import pro.bradazo.carmonitor.indicators.MAFAirFlowRate;
import pro.bradazo.carmonitor.indicators.RPMIndicator;
import pro.bradazo.carmonitor.indicators.ShortTermFuelBank1;
import pro.bradazo.carmonitor.indicators.ThrottlePosition;
import pro.bradazo.carmonitor.indicators.VehicleSpeedIndicator;

import rx.Observable;
import rx.functions.Action1;

public class Protocol {

    /**
     * Standard ids are tried as 0 up to this value minus one, and the same count is added to the
     * progress total in detectAndInitProtocol.
     */
    private static final int STANDARD_PROTOCOL_ID_COUNT = 13;
    public static final String TAG = Protocol.class.getSimpleName();

    /**
     * Standard protocols are named CORE_ plus their id, and initializeStandardProtocol passes that
     * same string to ECUTypes.validateResponse.
     */
    private String name;
    /**
     * This is 0 for standard protocols and is otherwise copied from the database row;
     * getDTCsfromString parses trouble codes differently when it is 1.
     */
    private int type;

    @SuppressLint("UseSparseArrays")
    private Map<Integer, IndicatorInfo> indicatorInfoMap = new HashMap<Integer, IndicatorInfo>();

    /**
     * For standard instances this holds the standard row's test command, but
     * initializeStandardProtocol reads the shared instance's copy instead.
     */
    private String testCommand;
    /**
     * Only the database constructor sets this, splitting on commas; standard protocols leave it
     * null and are initialized through setStandardProtocol.
     */
    private String[] initCommands;
    /**
     * -1 marks a non-standard protocol, which isStandard relies on; the database constructor never
     * changes it.
     */
    private int standardProtocolId = -1;
    /**
     * Passed to resetBeforeProtocolInitialization whenever this protocol is initialized again, so
     * a protocol found in the retry passes keeps that setting.
     */
    private boolean withoutTimings;
    /**
     * True when the init commands used during detection came from the user's own init string in
     * the app config rather than from the database; only the non-standard path sets it.
     */
    private boolean isOwnInitStringUsed;

    /**
     * Every standard instance loads the same standard row from the database whatever the id, so
     * all of them share one indicator table and test command and differ only in name and id.
     */
    private Protocol(int standardProtocolId, boolean withoutTimings) {
        this.name = "CORE_" + standardProtocolId;
        this.standardProtocolId = standardProtocolId;
        this.type = 0;
        ProtocolDB protocolDB = ProtocolsHelper.getStandardProtocol(BradazoApp.getInstance());
        this.testCommand = protocolDB.getTestCommand();
        saveIndicatorInfosFromDB(protocolDB);
        this.withoutTimings = withoutTimings;
    }

    /**
     * Builds a non-standard protocol from its database row, splitting the row's comma-separated
     * init commands and storing the isOwnInitStringUsed flag as given.
     */
    private Protocol(ProtocolDB protocolDB, boolean withoutTimings, boolean isOwnInitStringUsed) {
        this.name = protocolDB.getName();
        this.initCommands = protocolDB.getInitCommands().split(",");
        this.testCommand = protocolDB.getTestCommand();
        this.type = protocolDB.getType();
        saveIndicatorInfosFromDB(protocolDB);
        this.withoutTimings = withoutTimings;
        this.isOwnInitStringUsed = isOwnInitStringUsed;
    }

    /**
     * Copies each database indicator row into an IndicatorInfo. Each entry keeps the command, the
     * slice of the response to read (start index, length and byte order) and the multiplier and
     * offset of its formula.
     */
    private void saveIndicatorInfosFromDB(ProtocolDB protocolDB) {
        for (IndicatorInfoDB indicatorInfoDB : protocolDB.getIndicatorInfos()) {
            int indicatorId = indicatorInfoDB.getIndicatorId();
            String command = indicatorInfoDB.getCommand();
            int responseLength = indicatorInfoDB.getResponseLength();
            int responseFromIndex = indicatorInfoDB.getResponseFromIndex();
            boolean responseIsBigEndian = indicatorInfoDB.isResponseIsBigEndian();
            double formulaMultiplier = indicatorInfoDB.getFormulaMultiplier();
            double formulaOffset = indicatorInfoDB.getFormulaOffset();
            IndicatorInfo indicatorInfo = new IndicatorInfo(indicatorId, command, responseLength, responseFromIndex, responseIsBigEndian,
                    formulaMultiplier, formulaOffset);
            indicatorInfoMap.put(indicatorId, indicatorInfo);
        }
    }

    private Protocol(int standardProtocolId) {
        this(standardProtocolId, false);
    }

    /**
     * Looks in this protocol's own map first and then in the shared standard protocol's map, so a
     * non-standard protocol inherits any indicator it does not define; the result is null only
     * when neither map has the id.
     */
    @Nullable
    public IndicatorInfo getIndicatorInfoByServerIndicatorId(int serverIndicatorId) {
        IndicatorInfo indicatorInfo = indicatorInfoMap.get(serverIndicatorId);
        if (indicatorInfo == null) {
            indicatorInfo = getStandardProtocol().indicatorInfoMap.get(serverIndicatorId);
        }
        return indicatorInfo;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStandardProtocolId() {
        return standardProtocolId;
    }

    public boolean isOwnInitStringUsed() {
        return isOwnInitStringUsed;
    }

    public String[] getInitCommands() {
        return initCommands;
    }

    /**
     * Returns the live field, not a copy, so changes made by callers affect this protocol's
     * lookups.
     */
    public Map<Integer, IndicatorInfo> getIndicatorInfoMap() {
        return indicatorInfoMap;
    }

    /**
     * Returns true only after two checks pass. First, the test command must yield a reply with a
     * nonzero hex digit that passes both validators. Second, at least one indicator command must
     * answer with its positive response code. On that success it also reads 0902 and stores the
     * decoded VIN. No-data and 7F errors give false, while IOException and other
     * ConnectionExceptions propagate to the caller.
     */
    private static boolean initializeStandardProtocol(int protocolId, boolean withoutTimings, @NonNull OBDDevice device)
            throws IOException, ConnectionException {
        Log.d(TAG, "initializeStandardProtocol(" + protocolId + ")");
        String testResponse;
        String testCommand;
        try {
            device.resetBeforeProtocolInitialization(withoutTimings);
            device.setStandardProtocol(protocolId);
            // The test command always comes from the shared standard protocol rather than from
            // this id, since every standard instance holds the same one.
            testCommand = getStandardProtocol().testCommand;
            testResponse = device.executeCommand(testCommand);
            Log.d(Constants.TAG, TAG + ": initializeStandardProtocol(): " + testCommand + " " + testResponse);
            // Only characters after the first testCommand.length() positions are scanned, and '0',
            // lowercase letters and non-hex characters do not count, so a reply made only of
            // zeros, spaces and line breaks is treated as empty. For example, command 0100 with
            // reply 0100\r00 00 gives false.
            boolean nilResponse = true;
            for (int i = testCommand.length(); i < testResponse.length(); i++) {
                char c = testResponse.charAt(i);
                if (c >= '1' && c <= '9' || c >= 'A' && c <= 'F') {
                    nilResponse = false;
                }
            }
            if (nilResponse) return false;
            // The whole reply is checked once, then each line is checked by both validators. The
            // return value of OBDDevice.validateResponse is not used, so only what it throws
            // matters here; a thrown NoDataException or SevenFException ends in false below.
            if (!ECUTypes.validateResponse("CORE_" + protocolId, testResponse)) return false;

            for (String responsePartPrepared : testResponse.split("\r")) {
                OBDDevice.validateResponse(responsePartPrepared);
                if (!ECUTypes.validateResponse("CORE_" + protocolId, responsePartPrepared)) {
                    return false;
                }
            }

            // 2-й шаг: хотя бы один показатель (кроме DTC и VIN) должен дать положительный ответ
            boolean result = false;
            // Tries the shared standard indicators in map order and stops at the first positive
            // answer. Ids 1996, 1998 and 1999 are skipped; the first two are the ids getTroubles
            // uses for its two trouble code commands. A failed or negative indicator is logged and
            // the next one is tried, so this step fails only when none answers.
            for (Map.Entry<Integer, IndicatorInfo> entry : getStandardProtocol().indicatorInfoMap.entrySet()) {
                if (entry.getKey() != 1996 && entry.getKey() != 1998 && entry.getKey() != 1999) {
                    IndicatorInfo indicatorInfo = entry.getValue();
                    try {
                        String pureCommand = indicatorInfo.getCommand();
                        String pureResponse = device.executeCommand(pureCommand);
                        OBDDevice.validateResponse(pureResponse);
                        // An indicator counts as working when its reply contains, anywhere and not
                        // only at the start, the positive response code that AbstractIndicator
                        // derives from the command.
                        String positiveResponseCode = AbstractIndicator.getPositiveResponseCodeAsString(pureCommand);
                        if (pureResponse.contains(positiveResponseCode)) {
                            result = true;
                            // The VIN is read only here, on the first positive indicator. If this
                            // call throws one of the exceptions caught below, result is already
                            // true, so the loop carries on and the method still ends with true.
                            String vinResponse = device.executeCommand("0902");
                            saveVin(vinResponse);
                            return result;
                        } else {
                            Log.e(Constants.TAG, TAG + ":initializeStandardProtocol(), 2nd step of checking: " +
                                    "there are no positive part (" + testCommand + " " + testResponse + ")");
                            Log.logProtocol("initializeStandardProtocol(),2nd step of checking",
                                    "there are no positive part (" + testCommand + " " + testResponse + ")");
                        }
                    } catch (ConnectionException | SevenFException | NoDataException e) {
                        Exception ex = e;
                        Log.e(Constants.TAG, TAG + ":initializeStandardProtocol(), 2nd step of checking: " +
                                ex.getMessage() + "(" + testCommand + " " + testResponse + ")");
                        Log.logProtocol("initializeStandardProtocol(),2nd step of checking",
                                ex.getMessage() + "there are no positive part (" + testCommand + " " + testResponse + ")");
                    }
                }
            }
            return result;
        } catch (NoDataException | SevenFException e) {
            Exception ex = e;
            Log.e(Constants.TAG, TAG + ": initializeStandardProtocol() - " + ex.getMessage(), ex);
            Log.logProtocol("initializeStandardProtocol()", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks that the reply is long enough for every indicator sharing this test command. Rows
     * with a start index need index plus length characters; rows with index -1 instead need the
     * positive response code somewhere in the reply. For example, rows at index 4 length 4 and
     * index 8 length 2 give a max of 10, so an 8-character reply fails. An unknown protocol name
     * gives false, and a command with no matching rows gives true.
     */
    private static boolean checkResponseLength(String protocolName, String testCommand, String testResponse) {
        boolean result = false;
        ProtocolDB protocolDB = ProtocolsHelper.getProtocolByName(BradazoApp.getInstance(), protocolName);
        if (protocolDB == null) return result;
        List<IndicatorInfoDB> indicatorInfoDBs = protocolDB.getIndicatorInfos().where()
                .equalTo("command", testCommand)
                .findAll();
        int maxPosition = 0;
        for (IndicatorInfoDB indicatorInfoDB : indicatorInfoDBs) {
            int positionLastChar = indicatorInfoDB.getResponseFromIndex();
            if (positionLastChar != -1) {
                positionLastChar += indicatorInfoDB.getResponseLength();
            } else {
                String positiveResponseCode = AbstractIndicator.getPositiveResponseCodeAsString(indicatorInfoDB.getCommand());
                if (!testResponse.contains(positiveResponseCode)) {
                    Log.e(Constants.TAG, TAG + "checkResponseLength(): protocol " +
                            protocolName + " response(" + testResponse + ") for request(" +
                            testCommand + ") doesn't contain positive part");
                    Log.logProtocol("checkResponseLength()", "protocol " +
                            protocolName + " response(" + testResponse + ") for request(" +
                            testCommand + ") doesn't contain positive part");
                    return result;
                }
            }
            if (positionLastChar > maxPosition) {
                maxPosition = positionLastChar;
            }
        }
        result = maxPosition <= testResponse.length();
        if (result) {
            Log.d(Constants.TAG, TAG + "checkResponseLength(): protocol " + protocolName + " ok");
            Log.logProtocol("checkResponseLength()", "protocol " + protocolName + " ok");
        } else {
            Log.d(Constants.TAG, TAG + "checkResponseLength(): protocol " + protocolName + " fail, max position = " + maxPosition);
            Log.logProtocol("checkResponseLength()", "protocol " + protocolName + " fail, max position = " + maxPosition);
        }
        return result;
    }

    /**
     * Resets the device, sends every init command while ignoring their replies, then runs the test
     * command. Success needs the reply to pass both validators and then checkResponseLength.
     * No-data and 7F errors give false, while IOException and other ConnectionExceptions,
     * including timeouts, reach the caller.
     */
    private static boolean initializeNonStandardProtocol(String name, boolean withoutTimings, String[] initCommands, String testCommand, @NonNull OBDDevice device)
            throws IOException, ConnectionException {
        boolean result = false;
        Log.d(TAG, "initializeNonStandardProtocol(" + name + ")");
        String testResponse;
        try {
            device.resetBeforeProtocolInitialization(withoutTimings);
            for (String initCommand : initCommands) {
                device.executeCommand(initCommand);
            }
            testResponse = device.executeCommand(testCommand);
            Log.d(Constants.TAG, TAG + ": initializeNonStandardProtocol(): " + testCommand + " " + testResponse);
            OBDDevice.validateResponse(testResponse);

            // Line breaks are removed only for this ECU type check; the split below still needs
            // them.
            if (!ECUTypes.validateResponse(name, testResponse.replaceAll("\r",
                    ""))) return result;
            // берём первую строку, состоящую только из hex-символов
            for (String str : testResponse.split("\r")) {
                // Only uppercase hex with no spaces matches. If no line matches, the full
                // multi-line reply goes to checkResponseLength unchanged.
                if (str.matches("[\\dA-F]+")) {
                    testResponse = str;
                    break;
                }
            }
            // теперь нужно проверить, если max позиция ответа <= кол-ву принятых символов,
            if (checkResponseLength(name, testCommand, testResponse)) {
                result = true;
            }
        } catch (NoDataException | SevenFException e) {
            Exception ex = e;
            Log.e(Constants.TAG, TAG + ": initializeNonStandardProtocol() - " + ex.getMessage(), ex);
            Log.logProtocol("initializeNonStandardProtocol()", ex.getMessage(), ex);
            result = false;
        }
        return result;
    }


    // для перебора всех протоколов
    private static Pair<Boolean, Boolean> initializeNonStandardProtocol(@NonNull ProtocolDB protocolDB,
                                                                        boolean withoutTimings, @NonNull OBDDevice device)
            throws IOException, ConnectionException {
        // Uses the config's own init string when that option is on and the string is non-empty,
        // and the database one otherwise. The second value of the returned pair says which one was
        // used.
        String name = protocolDB.getName();
        String nonSplittedInitCommands;
        boolean isOwnInitStringUsed = true;
        if (BradazoApp.getConfig().isOwnInitStringUsed()) {
            nonSplittedInitCommands = BradazoApp.getConfig().getOwnInitString();
        } else {
            nonSplittedInitCommands = null;
        }
        if (TextUtils.isEmpty(nonSplittedInitCommands)) {
            nonSplittedInitCommands = protocolDB.getInitCommands();
            isOwnInitStringUsed = false;
        }
        // A string with no comma splits into a one-element array holding the whole string.
        String[] initCommands = nonSplittedInitCommands.split(",");
        String testCommand = protocolDB.getTestCommand();
        boolean initialized = initializeNonStandardProtocol(name, withoutTimings, initCommands, testCommand, device);
        return new Pair<>(initialized, isOwnInitStringUsed);
    }

    /**
     * For id 0, a successful test stores the id returned by autoDetectStandardProtocolId instead
     * of 0. The method returns null when the test fails or throws anything other than IOException
     * or TimeoutException. Those two are rethrown so callers can abort or queue a retry.
     */
    private static Protocol initAndCreateStandardProtocol(int standardProtocolId, boolean withoutTimings,
                                                          @NonNull OBDDevice device) throws IOException, TimeoutException {
        Log.d(Constants.TAG, TAG + ": initAndCreateStandardProtocol(): check standard protocol #" + standardProtocolId);
        Log.logProtocol("initAndCreateStandardProtocol()", "check standard protocol #" + standardProtocolId);
        try {
            boolean initialized = initializeStandardProtocol(standardProtocolId, withoutTimings, device);
            Protocol protocol;
            if (initialized) {
                if (standardProtocolId == 0) {
                    int detectedProtocol = device.autoDetectStandardProtocolId();
                    protocol = new Protocol(detectedProtocol);
                } else {
                    protocol = new Protocol(standardProtocolId);
                }
                return protocol;
            }
            return null;
        } catch (IOException | TimeoutException e) {
            throw e;
        } catch (Exception e) {
            Log.e(Constants.TAG, TAG + ": initAndCreateStandardProtocol(): ", e);
            Log.logProtocol("initAndCreateStandardProtocol()", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Collects the outcome of a detection pass: the protocol found, if any, plus the candidates
     * that timed out, which detectAndInitProtocol retries with withoutTimings set.
     */
    private static class DetectResult {
        Protocol protocol;
        List<ProtocolDB> nonStandardTimeoutProtocols = new ArrayList<>();
        List<Integer> standardTimeoutProtocolIds = new ArrayList<>();

        public void setProtocol(Protocol protocol) {
            this.protocol = protocol;
        }

        void addNonStandardTimeoutProtocol(ProtocolDB protocolDB) {
            nonStandardTimeoutProtocols.add(protocolDB);
        }

        void addStandardTimeoutProtocolId(int id) {
            standardTimeoutProtocolIds.add(id);
        }
    }

    // через каждый стандартный протокол
    @NonNull
    private static DetectResult detectAndInitStandardProtocol(@NonNull OBDDevice obdDevice,
                                                              List<Integer> standardProtocolIds,
                                                              boolean withoutTimings,
                                                              @Nullable ProtocolDetectionInfo detectionInfo,
                                                              @Nullable DetectResult currentResult,
                                                              Action1<ConnectionToEcuResult> protocolDetectingCallback) throws IOException {
        // Accepting an existing result lets several passes fill one object; the caller reads the
        // protocol and the timeout lists from it afterward.
        if (currentResult == null) {
            currentResult = new DetectResult();
        }
        // Stops at the first id that initializes, so lower ids win. A TimeoutException queues the
        // id for retry and moves on, while an IOException ends the whole pass. Progress is
        // reported before each attempt only when detectionInfo is given.
        for (int standardProtocolId : standardProtocolIds) {
            int i = standardProtocolId;
            if (detectionInfo != null) {
                detectionInfo.incrementCurrentProtocolNumber();
                if (protocolDetectingCallback != null) {
                    protocolDetectingCallback.call(detectionInfo);
                }
            }
            try {
                Protocol protocol = initAndCreateStandardProtocol(i, withoutTimings, obdDevice);
                if (null == protocol) continue;
                currentResult.setProtocol(protocol);
                break;
            } catch (TimeoutException te) {
                Log.e(TAG, "detectAndInitStandardProtocol: Timeout", te);
                currentResult.addStandardTimeoutProtocolId(i);
            }
        }
        return currentResult;
    }

    // также через нестандартные
    @NonNull
    private static DetectResult detectAndInitNonStandardProtocol(@NonNull OBDDevice obdDevice,
                                                                 List<ProtocolDB> nonStandardProtocolDBs,
                                                                 boolean withoutTimings,
                                                                 @NonNull ProtocolDetectionInfo detectionInfo,
                                                                 @Nullable DetectResult currentResult,
                                                                 Action1<ConnectionToEcuResult> protocolDetectingCallback) throws IOException {
        // Unlike the standard pass, this tries every candidate and keeps the one with the highest
        // checkIndicatorValues weight. The first protocol that initializes is kept even at weight
        // 0, and a tie keeps the earlier one because the comparison is strict.
        if (currentResult == null) {
            currentResult = new DetectResult();
        }
        Protocol protocol;
        Protocol selectedProtocol = null;
        double protocolValidityWeight;
        double selectedProtocolValidityWeight = 0;
        // Stays true only while every attempt so far has thrown a TimeoutException. Any attempt
        // that returns, even unsuccessfully, or that throws another ConnectionException makes it
        // false. The value is sent to analytics when nothing is selected, and an empty list leaves
        // it true.
        boolean onlyTimeoutsAtNow = true;
        for (ProtocolDB protocolDB : nonStandardProtocolDBs) {
            protocol = null;
            try {
                detectionInfo.incrementCurrentProtocolNumber();
                if (protocolDetectingCallback != null) {
                    protocolDetectingCallback.call(detectionInfo);
                }
                // This call resets the device and sends this candidate's init commands, so each
                // iteration leaves the device configured for the candidate just tried.
                Pair<Boolean, Boolean> initializationResult = initializeNonStandardProtocol(protocolDB, withoutTimings, obdDevice);
                if (initializationResult.first) {
                    protocol = new Protocol(protocolDB, withoutTimings, initializationResult.second);
                }
                onlyTimeoutsAtNow = false;
            } catch (ConnectionException ce) {
                Log.e(TAG, "detectAndInitNonStandardProtocol: " + ce.getClass().getSimpleName(), ce);
                Log.logProtocol("detectAndInitProtocol()", "(non standard), " + ce.getMessage());
                if (ce instanceof TimeoutException) {
                    onlyTimeoutsAtNow &= true; // will be true, onlyTimeoutsAtNow is not changed
                    currentResult.addNonStandardTimeoutProtocol(protocolDB);
                } else {
                    onlyTimeoutsAtNow &= false; // will be false anyway
                }
            }
            if (protocol != null) {
                // Weighing sends more indicator commands while this candidate's setup is still
                // active, before the next iteration reconfigures the device.
                protocolValidityWeight = checkIndicatorValues(protocol, obdDevice);
                Log.d(Constants.TAG, "detectAndInitProtocol(): non standard protocol " +
                        protocol.getName() + " has weight " + protocolValidityWeight);
                Log.logProtocol("detectAndInitProtocol()", protocol.getName() + " has weight " + protocolValidityWeight);
                if (null == selectedProtocol || selectedProtocolValidityWeight < protocolValidityWeight) {
                    selectedProtocol = protocol;
                    selectedProtocolValidityWeight = protocolValidityWeight;
                }
            }
        }
        if (selectedProtocol != null) {
            currentResult.setProtocol(selectedProtocol);
        } else {
            AnalyticsSender.protocolsPassedWithoutDetecting(onlyTimeoutsAtNow);
        }
        return currentResult;
    }

    /**
     * Должен вернуть протокол, только если в нём можно получить показатели
     */
    public static Protocol detectAndInitProtocol(@NonNull OBDDevice obdDevice,
                                                 Action1<ConnectionToEcuResult> protocolDetectingCallback) throws IOException {
        // The progress total starts at the non-standard count plus 13 and grows by the size of
        // each retry list before the retry passes. For example, 20 database protocols give 33, and
        // 2 standard plus 3 non-standard timeouts later raise it to 38.
        List<ProtocolDB> obdDBList = ProtocolsHelper.getNonStandardProtocols(BradazoApp.getInstance());
        ProtocolDetectionInfo detectionInfo = new ProtocolDetectionInfo(0, obdDBList.size() + STANDARD_PROTOCOL_ID_COUNT);
        if (protocolDetectingCallback != null) {
            protocolDetectingCallback.call(detectionInfo);
        }

        DetectResult result = new DetectResult();

        // Builds the list 0 to 12 synchronously.
        List<Integer> standardProtocolIds = Observable.range(0, STANDARD_PROTOCOL_ID_COUNT).toList().toBlocking().first();

        // 1 step for standard protocols
        detectAndInitStandardProtocol(obdDevice, standardProtocolIds, false, detectionInfo, result, protocolDetectingCallback);

        if (result.protocol != null) {
            return result.protocol;
        }

        // 2 step for nonstandard protocols
        detectAndInitNonStandardProtocol(obdDevice, obdDBList, false, detectionInfo, result, protocolDetectingCallback);

        if (result.protocol != null) {
            return result.protocol;
        }

        // last resort. Maybe we will find skipped protocols?
        DetectResult withoutTimingsResult = new DetectResult();

        // 3 step for standard protocols, but without timings
        List<Integer> standardTimeoutProtocolIds = result.standardTimeoutProtocolIds;
        // The retries use a separate result, so timeouts met again are not appended to the lists
        // being iterated. Both retry passes share it and run with withoutTimings true.
        detectionInfo.incrementTotalProtolsCount(standardTimeoutProtocolIds.size());
        Log.d(TAG, "standard timeout protocols: " + TextUtils.join(",", standardTimeoutProtocolIds));
        // Retries only the ids that timed out in the first pass, in their original order.
        detectAndInitStandardProtocol(obdDevice, standardTimeoutProtocolIds, true, detectionInfo, withoutTimingsResult, protocolDetectingCallback);
        if (withoutTimingsResult.protocol != null) {
            AnalyticsSender.protocolDetectedWithoutTimingsStandard();
            return withoutTimingsResult.protocol;
        }

        // 4 step for nonstandard protocols, but without timings
        List<ProtocolDB> nonStandardTimeoutProtocols = result.nonStandardTimeoutProtocols;
        detectionInfo.incrementTotalProtolsCount(nonStandardTimeoutProtocols.size());
        String nonStandardTimeoutProtocolsAsString = Observable.from(nonStandardTimeoutProtocols)
                .map(protocolDB -> protocolDB.getName())
                .toList()
                .map(strings -> TextUtils.join(",", strings))
                .toBlocking().firstOrDefault("[]");
        Log.d(TAG, "nonstandard timeout protocols: " + nonStandardTimeoutProtocolsAsString);
        detectAndInitNonStandardProtocol(obdDevice, nonStandardTimeoutProtocols, true, detectionInfo, withoutTimingsResult, protocolDetectingCallback);
        if (withoutTimingsResult.protocol != null) {
            AnalyticsSender.protocolDetectedWithoutTimingsNonStandard();
            return withoutTimingsResult.protocol;
        }

        // Reached only when all four passes find nothing; the flag is stored in the config and a
        // PROTOCOLS_PASSED info is sent before returning null.
        BradazoApp.getConfig().setAllProtocolsPassed(true);
        if (protocolDetectingCallback != null) {
            protocolDetectingCallback.call(new ProtocolDetectionInfo("PROTOCOLS_PASSED"));
        }
        return null;
    }

    // вес вычисляется следующим образом: процентное отклонение от оптимального значения
    private static double checkIndicatorValue(Class<? extends AbstractIndicator> indicatorClass,
                                              Protocol protocol,
                                              double minAcceptableValue,
                                              double maxAcceptableValue,
                                              double optimalValue,
                                              @NonNull OBDDevice obdDevice,
                                              Map<String, String> lastResponses) throws IOException {
        // Returns a weight from 0 to 1. The weight is 0 when the indicator is unknown, unparsable,
        // out of range or fails with a non-IO error, and 0.5 when optimalValue is NaN. Otherwise
        // it is 1 minus the distance to the optimum divided by the distance from the optimum to
        // the bound on that side. For RPM (100 to 2000, optimum 700), 400 gives 1 - 300/600 = 0.5
        // and 1350 gives 1 - 650/1300 = 0.5.
        try {
            int currentIndicatorId = IndicatorInfo.getServerIdByClass(indicatorClass);
            // IndicatorInfo для конкретного индикатора
            IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(currentIndicatorId);
            if (null == indicatorInfo) {
                return 0.0;
            }
            String pureResponse;
            String pureCommand = indicatorInfo.getCommand();
            // Replies are cached by command in lastResponses, so indicators sharing a command cost
            // one device request per weighing.
            pureResponse = lastResponses.get(pureCommand);
            if (null == pureResponse) {
                pureResponse = obdDevice.executeCommand(indicatorInfo.getCommand());
                OBDDevice.validateResponse(pureResponse);
                lastResponses.put(pureCommand, pureResponse);
            }
            Double resultValue = AbstractIndicator.processToDouble(indicatorInfo, pureResponse);
            // если не получилось спарсить, то значение не подходит
            if (resultValue == null) return 0.0;
            // если вышли за границы допустимых значений, то значение не подходит
            if (!(minAcceptableValue <= resultValue && resultValue <= maxAcceptableValue))
                return 0.0;
            // теперь вычисляем вес
            // если оптимальное значение не определено, то вес равен 0.5
            if (optimalValue != optimalValue) return 0.5;
            double numerator;
            double denominator;
            if (resultValue <= optimalValue) {
                denominator = optimalValue - minAcceptableValue;
                numerator = optimalValue - resultValue;
            } else {
                denominator = maxAcceptableValue - optimalValue;
                numerator = resultValue - optimalValue;
            }
            // The denominator is zero when the optimum equals the bound on the value's side, as
            // for speed with range 0 to 10 and optimum 0, where a reading of 0 scores 1.
            double result = denominator == 0 ? 1 : 1 - numerator / denominator;
            return result;
        } catch (IOException eio) {
            throw eio;
        } catch (Exception e) {
            Log.e(Constants.TAG, TAG + ": checkIndicatorValue() - " + e.getMessage(), e);
            Log.logProtocol("checkIndicatorValue()", e.getMessage(), e);
        }
        return 0;
    }

    // возвращает вес, более вес - более приоритетный протокол
    private static double checkIndicatorValues(Protocol protocol, @NonNull OBDDevice obdDevice) throws IOException {
        // Sums eight weights, each between 0 and 1. The long-term fuel trim has no optimum and so
        // scores at most 0.5, which gives a maximum of 7.5. Readings outside a range score 0, so a
        // protocol whose formulas produce wrong scales ends with a low sum.
        double summaryWeight;
        Map<String, String> lastResponses = new HashMap<>();
        summaryWeight = checkIndicatorValue(RPMIndicator.class, protocol, 100, 2000, 700, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(VehicleSpeedIndicator.class, protocol, 0, 10, 0, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(EngineLoad.class, protocol, 10, 45, 20, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(ThrottlePosition.class, protocol, 10, 40, 12, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(LongTermFuelBank1.class, protocol, -20, 20, Double.NaN, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(ShortTermFuelBank1.class, protocol, -10, 10, 0, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(IntakeManifoldPressure.class, protocol, 20, 60, 30, obdDevice, lastResponses);
        summaryWeight += checkIndicatorValue(MAFAirFlowRate.class, protocol, 0.5, 20, 4, obdDevice, lastResponses);
        return summaryWeight;
    }

    /**
     * Repeats full detection until a protocol is found or Utils.isBTEnabled() returns false. An
     * IOException stops with null, while any other exception is logged and the whole detection
     * starts again.
     */
    private static Protocol detectNewProtocol(@NonNull OBDDevice obd,
                                              Action1<ConnectionToEcuResult> protocolDetectingCallback) {
        Protocol protocol = null;
        Log.d(TAG, "detecting new protocol");
        Log.logProtocol("detectNewProtocol", "enter in the function");
        while (Utils.isBTEnabled()) {
            try {
                protocol = detectAndInitProtocol(obd, protocolDetectingCallback);
                if (protocol != null) {
                    break;
                }
            } catch (IOException e) {
                Exception ex = e;
                Log.e(Constants.TAG, TAG + ": detectNewProtocol() - " + ex.getMessage(), ex);
                Log.logProtocol("detectNewProtocol()", ex.getMessage(), ex);
                protocol = null;
                break;
            } catch (Exception e) {
                Exception ex = e;
                Log.e(Constants.TAG, TAG + ": detectNewProtocol() - " + ex.getMessage(), ex);
                Log.logProtocol("detectNewProtocol()", ex.getMessage(), ex);
            }
        }
        return protocol;
    }

    /**
     * Repeats the initialization check for an already known protocol using its stored settings.
     * Any ConnectionException, timeouts included, becomes false, while IOException propagates.
     */
    private boolean initialize(@NonNull OBDDevice obd) throws IOException {
        try {
            if (isStandard()) {
                return initializeStandardProtocol(standardProtocolId, withoutTimings, obd);
            } else {
                return initializeNonStandardProtocol(name, withoutTimings, initCommands, testCommand, obd);
            }
        } catch (ConnectionException e) {
            return false;
        }
    }

    @Nullable
    public static Protocol createFromLegacyProtocol(@Nullable LegacyProtocol legacyProtocol) {
        // Only standard legacy protocols convert, with the legacy type used as the standard id;
        // anything else, including null, gives null.
        if (legacyProtocol != null && legacyProtocol.isStandard()) {
            int standardProtocolType = legacyProtocol.getType();
            return new Protocol(standardProtocolType);
        }
        return null;
    }

    public boolean isStandard() {
        return getStandardProtocolId() != -1;
    }

    /**
     * Works like initialize but also turns IOException into false, so callers get a plain success
     * flag.
     */
    public boolean reinitialize(@NonNull OBDDevice obd) {
        boolean protocolInit;
        try {
            protocolInit = initialize(obd);
        } catch (IOException e) {
            Exception ex = e;
            Log.e(Constants.TAG, TAG + ": reinitialize() - " + ex.getMessage(), ex);
            Log.logProtocol("reinitialize()", ex.getMessage(), ex);
            protocolInit = false;
        }
        return protocolInit;
    }

    /**
     * Loads the saved protocol and re-initializes it: a standard one is retried until it works or
     * Utils.isBTEnabled() returns false, and a non-standard one gets a single try. On failure,
     * full detection runs. A non-standard result is then challenged by one pass over the standard
     * ids; a standard hit replaces it, otherwise the non-standard one is initialized again because
     * that pass reconfigured the device. The final protocol is saved to the config, and a null
     * device gives null.
     */
    private static Protocol detectProtocolInner(OBDDevice obd, Action1<ConnectionToEcuResult> protocolDetectingCallback)
            throws IOException {
        Protocol protocol = null;
        if (obd != null) {
            protocol = BradazoApp.getConfig().loadProtocol();
            if (protocol != null) {
                Log.d(TAG, "protocol exists(" + protocol.name + "), trying to initialize it");
                Log.logProtocol("detectProtocolInner()", "protocol exists " + protocol.name);

                boolean initialized = false;
                while (Utils.isBTEnabled()) {
                    if (protocol.initialize(obd)) {
                        initialized = true;
                    }

                    if (!protocol.isStandard()) {
                        break;
                    }

                    if (initialized) {
                        break;
                    }
                }

                if (!initialized && Utils.isBTEnabled()) {
                    protocol = detectNewProtocol(obd, protocolDetectingCallback);
                }
            } else {
                protocol = detectNewProtocol(obd, protocolDetectingCallback);
            }

            if (protocol != null) {
                if (!protocol.isStandard()) {
                    Protocol detectedProtocol = protocol;
                    // Same 0 to 12 id list as in detectAndInitProtocol, but the null detectionInfo
                    // means no progress is reported during this pass.
                    List<Integer> standardProtocolIds = Observable.range(0, STANDARD_PROTOCOL_ID_COUNT).toList().toBlocking().first();
                    protocol = detectAndInitStandardProtocol(obd, standardProtocolIds, false, null, null, protocolDetectingCallback).protocol;
                    if (protocol == null) {
                        protocol = detectedProtocol;
                        protocol.initialize(obd);
                    }
                }
                BradazoApp.getConfig().saveProtocol(protocol);
            }
        }
        return protocol;
    }

    /**
     * Never throws IOException: one raised during detection is dropped and null is returned, the
     * same as when nothing is found.
     */
    public static Protocol detectProtocol(OBDDevice obd, Action1<ConnectionToEcuResult> protocolDetectingCallback) {
        Protocol protocol = null;
        try {
            protocol = detectProtocolInner(obd, protocolDetectingCallback);
        } catch (IOException e) {
        }
        return protocol;
    }

    /**
     * Lazily created shared instance for id 0. It is volatile because getStandardProtocol uses
     * double-checked locking, so other threads see a fully built object.
     */
    private static volatile Protocol standardProtocol;

    /**
     * The first check avoids locking once the instance is built. The second check, inside the
     * lock, stops two threads that both saw null from each building one, and each Protocol(0)
     * reads the database.
     */
    public static Protocol getStandardProtocol() {
        Protocol localInstance = standardProtocol;
        if (localInstance == null) {
            synchronized (Protocol.class) {
                localInstance = standardProtocol;
                if (localInstance == null) {
                    standardProtocol = localInstance = new Protocol(0);
                }
            }
        }
        return localInstance;
    }

    /**
     * Делаем все запросы и заносим их в колекцию
     */
    public static List<String> getTroubles(OBDDevice obdDevice) {
        // Reads the commands for ids 1998 and 1996 from the saved protocol's own map, without the
        // standard fallback, runs both and joins the parsed codes in that order. An IOException or
        // ConnectionException leaves the result null rather than empty.
        List<String> totalTroubles = null;
        try {
            Protocol protocol = BradazoApp.getConfig().loadProtocol();
            String defaultTroubleCommand = protocol.getIndicatorInfoMap().get(1998).getCommand();
            String defaultPendingTroubleCommand = protocol.getIndicatorInfoMap().get(1996).getCommand();
            String defaultTroubleResponse = obdDevice.executeCommand(defaultTroubleCommand);
            String pendingTroubleResponse = obdDevice.executeCommand(defaultPendingTroubleCommand);
            totalTroubles = new ArrayList<>(getDTCsfromString(protocol, defaultTroubleResponse, defaultTroubleCommand));
            totalTroubles.addAll(getDTCsfromString(protocol, pendingTroubleResponse, defaultPendingTroubleCommand));
        } catch (IOException | ConnectionException e) {
            e.printStackTrace();
        }
        return totalTroubles;
    }

    /**
     * Type 1 replies are read as one line: they must start with the positive response code, the
     * next two hex characters give a count, a count of 0 yields an empty list, and otherwise the
     * rest is parsed. Other protocols are joined line by line, with canNetflex true only for
     * standard ids of 6 or more; a non-standard id of -1 counts as below 6.
     */
    private static List<String> getDTCsfromString(Protocol protocol, String defaultTroubleResponse, String defaultTroubleCommand) {
        boolean canNetflex = true;
        List<String> totalTroubles = new ArrayList<>();
        if (protocol.getType() == 1) {
            defaultTroubleResponse = defaultTroubleResponse.replaceAll("/s", "");
            if (defaultTroubleCommand == null) return Collections.emptyList();
            // Only the first two characters of the command decide the expected positive response
            // code.
            String positiveResponseCode = AbstractIndicator.getPositiveResponseCodeAsString(defaultTroubleCommand.substring(0, 2));

            if (!defaultTroubleResponse.startsWith(positiveResponseCode)) {
                return totalTroubles;
            }
            int number = Integer.parseInt(defaultTroubleResponse.substring(2, 4), 16);
            if (number == 0) {
                totalTroubles = Collections.emptyList();
            } else {
                defaultTroubleResponse = defaultTroubleResponse.substring(4);
                totalTroubles = parseDTCsfromLine(defaultTroubleResponse);
            }
        } else {
            if (protocol.getStandardProtocolId() < 6) {
                canNetflex = false;
            }
            String[] responseForConnection = defaultTroubleResponse.split("\r");
            defaultTroubleResponse = joinLines(responseForConnection, canNetflex);
            totalTroubles = parseDTCsfromLine(defaultTroubleResponse);
        }
        return totalTroubles;
    }

    /**
     * Cuts the string into 4-character groups from the start and drops any shorter tail. For
     * example, 01330000 gives 0133 and 0000; each group is passed through Utils.getCategorizedDTC
     * and kept only if checkDTC accepts the result.
     */
    private static List<String> parseDTCsfromLine(String defaultTroubleResponse) {
        List<String> totalTroubles = new ArrayList<>();
        for (int i = 0; i + 4 <= defaultTroubleResponse.length(); i += 4) {
            String currentDTC = defaultTroubleResponse.substring(i, i + 4);
            currentDTC = Utils.getCategorizedDTC(currentDTC);
            if (checkDTC(currentDTC)) {
                totalTroubles.add(currentDTC);
            }
        }
        return totalTroubles;
    }

    private static boolean checkDTC(String currentDTC) {
        if (currentDTC.equals("P0000")) return false;
        // Accepts a letter P, U, C or B, then a digit 0-3, then three hex digits. P0000 is
        // rejected first.
        return currentDTC.matches("(P|U|C|B)[0-3][0-9A-F]{3}");
    }

    /**
     * Метод производит подстригание заголовка и NetFlex
     */
    private static String joinLines(String[] lines, boolean isCAN) {
        // Lines with a colon are segments of a multi-line reply: a segment starting with 0:43
        // loses 6 characters, and any other segment loses 2. Lines without a colon are kept only
        // if they start with 43, losing 4 characters when isCAN is set and 2 otherwise; anything
        // else is dropped. For example, 0:430201330134 yields 01330134.
        StringBuilder troublesRawString = new StringBuilder();
        for (String currentLine : lines) {
            if (currentLine.contains(":")) {
                if (currentLine.startsWith("0:43")) {
                    troublesRawString.append(currentLine.substring(6));
                } else {
                    troublesRawString.append(currentLine.substring(2));
                }
            } else {
                if (currentLine.startsWith("43")) {
                    if (isCAN) {
                        troublesRawString.append(currentLine.substring(4));
                    } else troublesRawString.append(currentLine.substring(2));
                }
            }
        }
        return troublesRawString.toString();
    }

    /**
     * Decodes a VIN reply and stores it in the config. A multi-line reply is cut from its 0:
     * segment, and the text after each line's first colon is joined. Then everything before the
     * first 49, plus six more characters, is dropped, whitespace is removed, and each remaining
     * hex pair becomes one character. A NoDataException stores NODATA instead, while
     * ConnectionException and SevenFException leave the stored VIN unchanged.
     */
    private static void saveVin(String response) {
        try {
            OBDDevice.validateResponse(response);
            if (response.contains(":")) {
                //многострочный
                int beginning = response.indexOf("0:");
                if (beginning == -1) return;
                response = response.substring(beginning);
                StringBuilder responseBuilder = new StringBuilder();
                String[] lines = response.split("\r");
                for (String line : lines) {
                    if (line.contains(":")) {
                        int pos = line.indexOf(":") + 1;
                        responseBuilder.append(line, pos, line.length());
                    }
                }
                response = responseBuilder.toString();
            }
            // The six skipped characters are 49 itself plus the four that follow it.
            int index = response.indexOf("49") + 6;
            response = response.substring(index, response.length()).replaceAll("\\s", "");
            String hexStr;
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < response.length(); i += 2) {
                hexStr = response.substring(i, i + 2);
                output.append((char) Integer.parseInt(hexStr, 16));
            }
            response = output.toString();
            BradazoApp.getConfig().saveVin(response);
        } catch (ConnectionException | SevenFException e) {
            e.printStackTrace();
        } catch (NoDataException e) {
            BradazoApp.getConfig().saveVin("NODATA");
        }
    }
}
