/*
 * Runs a polling session with a connected OBD device on a worker thread and publishes each decoded
 * indicator reading through a hot RxJava observable. The worker loop repeatedly asks the shared
 * indicators holder what to read next. It then sends single, multi-indicator or packed CAN
 * requests, and hands every raw response to the subscriber. Downstream, each response is decoded
 * by its own indicator, and only non-empty results are emitted. A shared fail counter, a cache of
 * request-to-response strings and a limited reinitialize/reconnect budget decide when the session
 * gives up. stop() or a fatal error closes the device and clears the holder.
 */
package pro.bradazo.carmonitor.connection.rx.observables;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.BtConnectionParameters;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.DisabledBluetoothException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;
import pro.bradazo.carmonitor.connection.exceptions.TimeoutException;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderMultiResult;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderResult;
import pro.bradazo.carmonitor.connection.results.IndicatorsHolderSingleResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.ClearErrorCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.indicators.SimpleIndicator;
import pro.bradazo.carmonitor.obd.ComplexIndicatorRequest;
import pro.bradazo.carmonitor.obd.ComplexIndicatorResponse;
import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.obd.IndicatorRequest;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.obd.SimpleIndicatorRequest;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class ConnectionWithEcuObservableWrapper {
    private static final String TAG = ConnectionWithEcuObservableWrapper.class.getSimpleName();
    /**
     * When canDisableTimingsCount equals this value as a timeout arrives, CAN batching is switched
     * off in the config; with 2, that happens on the third packed-request timeout.
     */
    private static final int CAN_DISABLE_TIMINGS_MAX_COUNT = 2;
    /**
     * Set by stop() from any thread and polled by the worker loop; volatile makes that write
     * visible to the loop, which exits after its current round.
     */
    private volatile boolean isStopped = false;
    private BluetoothAdapter bluetoothAdapter;
    private OBDDevice obdDevice;
    private IndicatorsHolder indicatorsHolder;
    private Protocol protocol;
    private State state;
    /**
     * Reinitialize attempts used so far in this session; it is never reset, so the budget in
     * reinitializeOccurredMaxCount covers the whole session.
     */
    private int reinitializeOccurredCount = 0;
    /**
     * Raised to 2 in start() for protocols whose standard id is 6 or more, giving CAN sessions one
     * extra recovery.
     */
    private int reinitializeOccurredMaxCount = 1;
    /**
     * NoData counter shared by processNoData, makeMultiIndicatorsRequest and makeCanRequest; a
     * successful single ECU request resets it, so limits count failures since the last success.
     */
    private int failCount = 0;
    private ConnectableObservable<IndicatorProcessResult> observable;
    /**
     * Keeps the send-logs toast to at most one per session, whichever path raises it first.
     */
    private boolean sendLogsToastWasShown = false;
    /**
     * Counts timeouts of packed CAN requests; it only grows, so the config flag is written once,
     * when the count reaches the max.
     */
    private int canDisableTimingsCount = 0;

    public ConnectionWithEcuObservableWrapper(SuccessfulEcuResult successfulEcuResult) {
        obdDevice = successfulEcuResult.getObdDevice();
        protocol = successfulEcuResult.getProtocol();
        BradazoApp app = BradazoApp.getInstance();
        indicatorsHolder = app.getIndicatorsHolder();
        state = State.getInstance(app);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Builds the pipeline lazily: publish() makes it connectable, so start() runs only after
        // connect() is called, once per connection, on a fresh thread from subscribeOn.
        observable = Observable
                .create(new Observable.OnSubscribe<IndicatorResponse>() {
                    @Override
                    public void call(Subscriber<? super IndicatorResponse> subscriber) {
                        start(subscriber);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .onBackpressureBuffer(1000L,
                        new Action0() {
                            @Override
                            public void call() {
                                Log.e(Constants.TAG, "BackPressureBuffer overflowed");
                            }
                        },
                        BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST)
                .observeOn(Schedulers.computation())
                .filter(new Func1<IndicatorResponse, Boolean>() {
                    @Override
                    public Boolean call(IndicatorResponse indicatorResponse) {
                        // Null responses can reach here, for example from the clear-codes retry in
                        // processSevenF, and are dropped before decoding.
                        return indicatorResponse != null;
                    }
                })
                .map(new Func1<IndicatorResponse, IndicatorProcessResult>() {
                    @Override
                    public IndicatorProcessResult call(IndicatorResponse indicatorResponse) {
                        AbstractIndicator indicator = indicatorResponse.getIndicator();
                        // The indicator that issued the request parses its own response; a null
                        // result or a result with no object is filtered out next.
                        IndicatorProcessResult result = indicator.processResponse(indicatorResponse);
                        return result;
                    }
                })
                .filter(new Func1<IndicatorProcessResult, Boolean>() {
                    @Override
                    public Boolean call(IndicatorProcessResult result) {
                        boolean haveResult = result != null && result.getResultObject() != null;
                        return haveResult;
                    }
                })
                .publish();
    }

    /**
     * Sends one request string, answering it from lastRequestToResponse when possible. A 7F reply
     * is retried while attemptsCount is above 1, so 3 means up to three device calls for Busy-type
     * replies. Returns null for a null request string, or for a RoutineError reply before the last
     * attempt.
     */
    private SimpleIndicatorResponse makeSimpleRequest(SimpleIndicatorRequest request, int attemptsCount, @Nullable Map<String, String> lastRequestToResponse)
            throws IOException, NoDataException, SevenFException,
            ConnectionException {
        String requestString = request.getRequestString();
        SimpleIndicatorResponse response;
        if (requestString == null) {
            response = null;
        } else {
            // A hit reuses a response stored by an earlier call in the same round, such as values
            // split out of a packed CAN reply, with no device round trip.
            String responseString = lastRequestToResponse != null ? lastRequestToResponse.get(requestString) : null;
            if (responseString != null) {
                response = new SimpleIndicatorResponse(request.getIndicator(), responseString);
            } else {
                responseString = obdDevice.executeCommand(requestString);
                try {
                    // Only responses that pass validation are cached; a 7F or no-data reply is
                    // never stored, so a retry goes back to the device.
                    OBDDevice.validateResponse(responseString);

                    if (lastRequestToResponse != null) {
                        lastRequestToResponse.put(requestString, responseString);
                    }

                    response = new SimpleIndicatorResponse(request.getIndicator(), responseString);
                } catch (SevenFException exception) {
                    // On the last attempt (attemptsCount 1) any 7F reply is rethrown unchanged;
                    // with 3 attempts, two Busy replies and then a valid one return the valid
                    // response.
                    if (attemptsCount > 1) {
                        SevenFException.Type type = exception.getType();
                        switch (type) {
                            // A routine error yields no response rather than a retry or an
                            // exception; the caller then emits nothing and does not mark the
                            // indicator available.
                            case RoutineError:
                                response = null;
                                break;
                            case Busy:
                            case ResponsePending:
                            case ServiceNotSupportedInSession:
                                response = makeSimpleRequest(request, attemptsCount - 1, lastRequestToResponse);
                                break;
                            // Any other 7F type is not retried and goes to the caller's
                            // processSevenF handling.
                            default:
                                throw exception;
                        }
                    } else {
                        throw exception;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Builds a response for one request, recursing into the parts of a complex request. Every
     * non-null response, inner ones included, is passed to onResponseReceived, and the indicator
     * is marked available. Local indicators get an empty response without touching the device.
     */
    @Nullable
    private IndicatorResponse makeRequest(IndicatorRequest request, Action1<IndicatorResponse> onResponseReceived, @NonNull Map<String, String> lastRequestToResponse)
            throws IOException, NoDataException, SevenFException,
            ConnectionException {
        IndicatorResponse response;
        if (request == null) {
            response = null;
        } else {
            AbstractIndicator indicator = request.getIndicator();
            response = null;
            if (indicator.isLocal()) {
                response = new IndicatorResponse(indicator);
            } else {
                if (request instanceof SimpleIndicatorRequest) {
                    SimpleIndicatorRequest simpleRequest = (SimpleIndicatorRequest) request;
                    // Three attempts give Busy, ResponsePending and ServiceNotSupportedInSession
                    // replies two retries; the shared map lets packed CAN results stand in for
                    // device calls.
                    response = makeSimpleRequest(simpleRequest, 3, lastRequestToResponse);
                } else if (request instanceof ComplexIndicatorRequest) {
                    ComplexIndicatorRequest complexRequest = (ComplexIndicatorRequest) request;
                    ComplexIndicatorResponse complexResponse = new ComplexIndicatorResponse(indicator);

                    // Each inner request is also emitted separately through the recursive call.
                    // NoData and 7F errors on one part are logged and skipped, while IOException
                    // and ConnectionException abort the whole complex request.
                    for (IndicatorRequest innerRequest : complexRequest.getInnerIndicatorRequests()) {
                        IndicatorResponse innerResponse = null;
                        try {
                            innerResponse = makeRequest(innerRequest, onResponseReceived, lastRequestToResponse);
                        } catch (NoDataException | SevenFException e) {
                            Log.e(Constants.TAG, TAG + ": inner request error " + innerRequest.getIndicator().getClass().getName(), e);
                        }
                        if (innerResponse != null) {
                            complexResponse.add(innerRequest.getIndicator(), innerResponse);
                        }
                    }

                    // A complex request counts as failed only when every inner request failed or
                    // returned null.
                    if (!complexResponse.hasInnerResponses()) {
                        throw new NoDataException(indicator.getClass().getSimpleName() + " has no responses");
                    }

                    response = complexResponse;
                }
            }
            if (response != null) {
                request.getIndicator().setAvailable(true);
                onResponseReceived.call(response);
            }
        }
        return response;
    }

    /**
     * Sends one command whose single reply is handed to every indicator of the group, each wrapped
     * in its own response. 7F replies are logged and dropped; NoData replies raise failCount and
     * are rethrown once it reaches 5.
     */
    private void makeMultiIndicatorsRequest(@NonNull IndicatorsHolderMultiResult indicatorsHolderMultiResult, Action1<IndicatorResponse> onResponseReceived)
            throws IOException, ConnectionException, NoDataException {
        String requestString = indicatorsHolderMultiResult.getRequestString();
        try {
            String responseString = obdDevice.executeCommand(requestString);
            OBDDevice.validateResponse(responseString);
            for (SimpleIndicator indicator : indicatorsHolderMultiResult.getIndicators()) {
                SimpleIndicatorResponse response = new SimpleIndicatorResponse(indicator, responseString);
                onResponseReceived.call(response);
            }
        } catch (IOException | ConnectionException e) {
            Log.e(Constants.TAG, TAG + ": makeMultiIndicatorRequest: " + requestString, e);
            throw e;
        } catch (SevenFException e) {
            /**
             * 7F negative response: log it and skip
             */
            Log.e(Constants.TAG, TAG + ": makeMultiIndicatorRequest: " + requestString, e);
            SevenFException.Type errorType = e.getType();
            // The toast only appears for 7F types flagged needShowLog, and only once per session.
            if (errorType.needShowLog && !sendLogsToastWasShown) {
                sendLogsToastWasShown = true;
                showSendLogsToast();
            }
        } catch (NoDataException e) {
            /**
             * No data: skip it, throw after 5 failures
             */
            Log.e(Constants.TAG, TAG + ": makeMultiIndicatorRequest: " + requestString, e);
            // Success here does not reset failCount, so on this path the count of 5 can include
            // failures from other paths.
            failCount++;
            if (failCount >= 5) {
                throw e;
            }
        }
    }

    /**
     * Handles a NoData response. An indicator that was never read is marked as failed;
     * for an ECU indicator with known availability the fail counter is increased.
     *
     * @param indicator
     * @param restrictionLimit Number of NoData responses after which the connection has to be restored
     * @return true if the fail counter reached {@code restrictionLimit}
     */
    private boolean processNoData(AbstractIndicator indicator, int restrictionLimit) {
        Log.e(Constants.TAG, TAG + " - NoData: " + indicator.getClass().getSimpleName());
        // A null availability means the indicator has never been read; it is marked failed and
        // does not count toward the limit.
        if (indicator.isAvailable() == null) {
            indicator.onReadFailed();
        } else {
            // Only ECU indicators with known availability raise the shared counter; a non-ECU
            // indicator with known availability is just logged.
            if (indicator.isFromEcu()) {
                failCount++;
                if (failCount >= restrictionLimit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles a 7F negative response. On a conditions error while clearing codes,
     * the fault codes are read again before the clear request is repeated.
     */
    private void processSevenF(@NonNull SevenFException sevenFException, AbstractIndicator indicator, @NonNull Action1<IndicatorResponse> onResponseReceived) {
        Log.e(Constants.TAG, TAG + " - " + indicator.getClass().getSimpleName(), sevenFException);
        SevenFException.Type errorType = sevenFException.getType();
        if (errorType == SevenFException.Type.ConditionsError && indicator instanceof ClearErrorCodesIndicator) {
            try {
                // Both fault-code indicators are fetched by fixed holder ids and cast; a missing
                // or differently typed indicator throws into the catch below.
                FaultCodesIndicator readDTCsIndicator = (FaultCodesIndicator) indicatorsHolder
                        .getIndicatorById(1998);
                FaultCodesPendingIndicator readPendingDTCsIndicator = (FaultCodesPendingIndicator) indicatorsHolder
                        .getIndicatorById(1996);
                ClearErrorCodesIndicator clearErrorCodesIndicator = (ClearErrorCodesIndicator) indicator;

                // One attempt each and no cache: the two fault-code reads run first, then the
                // clear request is sent again. A null response from any step still goes to the
                // callback and is filtered downstream.
                IndicatorResponse readDTCsResponse = makeSimpleRequest(readDTCsIndicator.getRequest(), 1, null);
                onResponseReceived.call(readDTCsResponse);
                IndicatorResponse readPendingDTCsResponse = makeSimpleRequest(readPendingDTCsIndicator.getRequest(), 1, null);
                onResponseReceived.call(readPendingDTCsResponse);
                IndicatorResponse clearDTCsResponse = makeSimpleRequest(clearErrorCodesIndicator.getRequest(), 1, null);
                onResponseReceived.call(clearDTCsResponse);
            } catch (Exception ignored) {
                Log.e(TAG, "Conditions error, exception on re-request " + ignored.getMessage()
                        + (ignored.getStackTrace().length > 1 ? "\n" + ignored.getStackTrace()[0] : ""));
            }
        } else {
            if (errorType.needShowLog && !sendLogsToastWasShown) {
                sendLogsToastWasShown = true;
                showSendLogsToast();
            }
            // For every case except a conditions error while clearing codes, the indicator is
            // marked as failed to read.
            indicator.onReadFailed();
        }
    }

    /**
     * Requests one indicator and turns NoData and 7F errors into counter and flag updates. Only
     * I/O and connection errors, or NoData past the limit of 5, reach the caller.
     */
    private void makeSingleIndicatorRequest(@NonNull AbstractIndicator indicator, Action1<IndicatorResponse> onResponseReceived, @NonNull Map<String, String> lastRequestToResponse)
            throws NoDataException, IOException, ConnectionException {
        try {
            IndicatorRequest request = indicator.getRequest();
            makeRequest(request, onResponseReceived, lastRequestToResponse);
            // A success, even one that produced no response, resets the shared counter for ECU
            // indicators, so the limit means consecutive ECU failures.
            if (indicator.isFromEcu()) {
                failCount = 0;
            }
        } catch (NoDataException e) {
            if (processNoData(indicator, 5)) {
                throw e;
            }
        } catch (SevenFException e) {
            processSevenF(e, indicator, onResponseReceived);
        } catch (IOException | ConnectionException e) {
            Log.e(Constants.TAG, TAG + " - " + indicator.getClass().getSimpleName(), e);
            throw e;
        }
    }

    /**
     * Sends two adapter commands in order on the same device; any I/O or connection failure
     * propagates to the caller.
     */
    private void disableTimings() throws IOException, ConnectionException {
        obdDevice.executeCommand("ATAT0");
        obdDevice.executeCommand("ATSTFF");
    }

    /**
     * Sends up to six mode 01 requests as one combined command and splits the reply into
     * per-request response strings stored in responseHackSaver. The indicators then get their
     * values when makeSingleIndicatorRequest runs with that map. It emits nothing itself, except
     * through the single-request and error paths.
     */
    private void makeCanRequest(Action1<IndicatorResponse> onResponseReceived, List<SimpleIndicatorRequest> indicatorsPack, Map<String, String> responseHackSaver) throws ConnectionException, NoDataException, IOException {

        // A one-element pack is sent as a normal single request, which also emits its response
        // right away.
        if (indicatorsPack.size() == 1) {
            // Don't want make query with one simple request
            makeSingleIndicatorRequest(indicatorsPack.get(0).getIndicator(), onResponseReceived, responseHackSaver);
        } else {
            Map<String, AbstractIndicator> codeToIndicator = new HashMap<>();
            // Each request string drops its leading "01" and its two-character code is appended.
            // For example, "010C" and "010D" make "010C0D", with codes "0C" and "0D" mapped back
            // to their indicators.
            String requestString = "01";
            for (SimpleIndicatorRequest request : indicatorsPack) {
                String code = request.getRequestString().substring(2);
                codeToIndicator.put(code, request.getIndicator());
                requestString += code;
            }
            try {
                String responseString = obdDevice.executeCommand(requestString);
                OBDDevice.validateResponse(responseString);

                String oneLineResponse;
                // Lines such as "0:410C1A" and "1:F80D32" become "410C1AF80D32": text before "0:"
                // is dropped, and each line keeps only what follows its first colon.
                if (responseString.contains(":")) {
                    // Multi-frame response: join the numbered lines into one line
                    int zerothStringFrom = responseString.indexOf("0:");
                    // A multi-frame reply without a "0:" frame is skipped; nothing is cached, so
                    // the later single requests go to the device.
                    if (zerothStringFrom == -1) {
                        return;
                    }
                    responseString = responseString.substring(zerothStringFrom);
                    StringBuilder temp = new StringBuilder();
                    String[] lines = responseString.split("\r");
                    for (String line : lines) {
                        if (line.contains(":")) {
                            int from = line.indexOf(":") + 1;
                            temp.append(line, from, line.length());
                        }
                    }
                    oneLineResponse = temp.toString();
                } else {
                    oneLineResponse = responseString;
                }
                // Parsing starts after the "41" echo and reads two-character codes. With response
                // lengths 4 and 2, "410C1AF80D32" yields "1AF8" for 0C and "32" for 0D.
                int from = oneLineResponse.indexOf("41") + 2;
                while (from + 2 <= oneLineResponse.length()) {
                    String currentCode = oneLineResponse.substring(from, from + 2);
                    AbstractIndicator indicator = codeToIndicator.get(currentCode);
                    if (indicator != null) {
                        //Process indicators
                        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(indicator.getId());
                        from = from + 2;
                        if (indicatorInfo != null) {
                            // If a value would run past the end of the reply, nothing is cached
                            // and from stays after the code, so the value's characters are then
                            // read as codes.
                            int valueEnd = from + indicatorInfo.getResponseLength();
                            if (valueEnd <= oneLineResponse.length()) {
                                String indicatorResponse = oneLineResponse.substring(from, valueEnd);
                                // Stored as the full single-request reply, so a later
                                // makeSimpleRequest with that command as its request string is
                                // answered from the map.
                                responseHackSaver.put(indicatorInfo.getCommand(),
                                        "41" + currentCode + indicatorResponse);
                                from = valueEnd;
                            }
                        }
                    } else {
                        from = from + 2;
                    }
                }
            } catch (TimeoutException e) {
                // The check comes before the increment: the first two timeouts only resend the
                // timing commands, and the third also turns off CAN use in the config.
                if (canDisableTimingsCount == CAN_DISABLE_TIMINGS_MAX_COUNT) {
                    BradazoApp.getConfig().saveUseCAN(false);
                }
                canDisableTimingsCount++;
                disableTimings();
            } catch (SevenFException e) {
                // The same 7F reply is applied to every indicator in the pack, so each one is
                // marked failed or triggers the clear-codes retry.
                Observable
                        .from(indicatorsPack)
                        .toBlocking()
                        .forEach(new Action1<SimpleIndicatorRequest>() {
                            @Override
                            public void call(SimpleIndicatorRequest request) {
                                processSevenF(e, request.getIndicator(), onResponseReceived);
                            }
                        });
            } catch (NoDataException e) {
                /**
                 * no data
                 */
                int count = indicatorsPack.size();
                // The limit is pack size plus one. For a pack of 6, the counter must reach 7, so
                // one failed pack of ECU indicators adds up to 6 and a second failure throws.
                for (SimpleIndicatorRequest request : indicatorsPack) {
                    if (processNoData(request.getIndicator(), count + 1)) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Draws up to ten indicators from the holder, batches their plain mode 01 requests, then
     * requests every drawn indicator singly with the shared map. Batched values are served from
     * that map instead of the device. I/O errors propagate at once; connection and NoData errors
     * are held until every indicator has been tried.
     */
    private void packIndicatorsAndMakeCanRequest(Action1<IndicatorResponse> onResponseReceived)
            throws ConnectionException, NoDataException, IOException {
        HashSet<AbstractIndicator> canIndicators = new HashSet<>();
        HashSet<SimpleIndicatorRequest> canRequests = new HashSet<>();

        // Drawing stops once six requests are collected, but a complex indicator can add several
        // requests at once, so the set can exceed six. The sets also remove duplicates.
        for (int i = 0; i < 10; i++) {
            if (canRequests.size() < 6) {
                IndicatorsHolderSingleResult indicatorsHolderResult = indicatorsHolder.getNextSingleIndicatorsHolderResult();
                AbstractIndicator indicator = indicatorsHolderResult.getIndicator();
                canIndicators.add(indicator);

                if (indicator.getRequest() instanceof ComplexIndicatorRequest) {
                    ComplexIndicatorRequest complexRequest = (ComplexIndicatorRequest) indicator.getRequest();
                    for (SimpleIndicatorRequest innerRequest : complexRequest.getSimpleIndicatorRequests()) {
                        canRequests.add(innerRequest);
                    }
                } else if (indicator.getRequest() instanceof SimpleIndicatorRequest) {
                    canRequests.add((SimpleIndicatorRequest) indicator.getRequest());
                }
            }
        }

        List<SimpleIndicatorRequest> currentIndicatorsPack = new ArrayList<>();
        SimpleIndicatorRequest simpleRequest;
        Map<String, String> responseHackSaver = new HashMap<>();
        for (SimpleIndicatorRequest currentSimpleRequest : canRequests) {
            simpleRequest = currentSimpleRequest;
            String currentRequestString = simpleRequest.getRequestString();
            // Only single-PID mode 01 requests are packed together
            if (currentRequestString.length() == 4 && currentRequestString.startsWith("01")) {
                currentIndicatorsPack.add(simpleRequest);
                // Packs are sent in groups of six. HashSet iteration order is unspecified, so
                // which requests share a pack can vary between rounds.
                if (currentIndicatorsPack.size() == 6) {
                    makeCanRequest(onResponseReceived, currentIndicatorsPack, responseHackSaver);
                    currentIndicatorsPack.clear();
                }
            }
        }
        // Sends the remainder: with 14 eligible requests, two packs of six are followed by one
        // pack of two.
        if (currentIndicatorsPack.size() != 0) {
            makeCanRequest(onResponseReceived, currentIndicatorsPack, responseHackSaver);
            currentIndicatorsPack.clear();
        }
        AbstractIndicator indicator;
        NoDataException noDataException = null;
        ConnectionException connectionException = null;
        // Local, complex and non-batched indicators are handled here too; complex ones reuse
        // cached values for their inner requests.
        for (AbstractIndicator currentIndicator : canIndicators) {
            indicator = currentIndicator;
            try {
                makeSingleIndicatorRequest(indicator, onResponseReceived, responseHackSaver);
            } catch (NoDataException e) {
                noDataException = e;
            } catch (ConnectionException e) {
                connectionException = e;
            }
        }
        // A connection error takes priority over NoData when both occurred; in each case the last
        // one caught is thrown.
        if (connectionException != null) {
            throw connectionException;
        }
        if (noDataException != null) {
            throw noDataException;
        }
    }

    /**
     * Polls until stopped, choosing the CAN batch path or the holder-driven path each round.
     * NoData and connection errors use a limited budget of reinitialize attempts, with at most one
     * reconnect, before the session fails. The subscriber always ends with onCompleted after a
     * stop or onError after a failure.
     */
    private void start(Subscriber<? super IndicatorResponse> subscriber) {
        Log.d(TAG, "Connection with car established");
        int status = 0;
        Exception error = null;
        BradazoApp.getConfig().saveConnectionHour();
        boolean wasReconnect = false;
        // Protocols with a standard id of 6 or more are treated as CAN here and in the loop; they
        // get two reinitialize attempts instead of one.
        if (protocol.getStandardProtocolId() >= 6 /* CAN protocols */) {
            reinitializeOccurredMaxCount = 2;
        }
        try {
            state.setEngineState(1);
            while (!isStopped) {
                try {
                    // The CAN path needs both a CAN protocol and the config flag, which
                    // makeCanRequest turns off after repeated timeouts; the next round then uses
                    // the holder path.
                    if (protocol.getStandardProtocolId() >= 6 /* CAN protocols */ && BradazoApp.getConfig().isCANUsed()) {
                        packIndicatorsAndMakeCanRequest(subscriber::onNext);
                    } else {
                        IndicatorsHolderResult indicatorsHolderResult = indicatorsHolder.getNextIndicatorsHolderResult();
                        // With nothing due, the loop polls again at once and skips the Bluetooth
                        // check for that round.
                        if (indicatorsHolderResult == null) {
                            continue;
                        } else if (indicatorsHolderResult instanceof IndicatorsHolderSingleResult) {
                            AbstractIndicator indicator = ((IndicatorsHolderSingleResult) indicatorsHolderResult).getIndicator();
                            makeSingleIndicatorRequest(indicator, subscriber::onNext, new HashMap<>());
                        } else {
                            IndicatorsHolderMultiResult m = (IndicatorsHolderMultiResult) indicatorsHolderResult;
                            makeMultiIndicatorsRequest(m, subscriber::onNext);
                        }
                    }

                    // Checked after each round, so turning the adapter off ends the session within
                    // one round unless a handler below catches it.
                    if (!bluetoothAdapter.isEnabled()) {
                        throw new DisabledBluetoothException();
                    }
                } catch (TimeoutException e) {
                    // A timeout only resends the timing commands and does not use the reinitialize
                    // budget.
                    disableTimings();
                } catch (NoDataException | ConnectionException e) {
                    // With a budget of 1, the first failure reinitializes, and reconnects if that
                    // fails. With a budget of 2, a second failed reinitialize after a reconnect
                    // throws. Once the budget is used, any further failure throws.
                    if (reinitializeOccurredCount < reinitializeOccurredMaxCount) {
                        reinitializeOccurredCount++;
                        if (!reinitialize()) {
                            if (wasReconnect) {
                                throw e;
                            } else {
                                reconnect();
                                wasReconnect = true;
                            }
                        }
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            error = e;
            status = -1;
        } finally {
            // Stopping with outside false also resets the engine and connection state, whether the
            // loop ended normally or by an error.
            stopInteractionWithEcu(false);
            // With no exception, the loop ended because isStopped was set, so the stream
            // completes; any exception from the loop becomes onError.
            if (status == 0) {
                if (error == null) {
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(error);
                }
            } else {
                subscriber.onError(error);
            }
        }
    }

    /**
     * The session runs on a worker thread, which has no Looper for a toast.
     */
    private static void showSendLogsToast() {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(BradazoApp.getInstance(), R.string.sendLogsToastMessage, Toast.LENGTH_SHORT).show());
    }

    /**
     * Returns false without touching the device once the session is stopped, so start() then moves
     * on to a reconnect or to failing.
     */
    private boolean reinitialize() {
        boolean result;
        if (!isStopped) {
            Log.d(Constants.TAG, TAG + ": reinitialize()");
            result = protocol.reinitialize(obdDevice);
            if (result) {
                Log.d(Constants.TAG, TAG + ": reinitialize() - success");
            } else {
                Log.e(Constants.TAG, TAG + ": reinitialize() - fail");
            }
        } else {
            result = false;
            Log.e(Constants.TAG, TAG + ": reinitialize(), stopped");
        }
        return result;
    }

    /**
     * Closes and reopens the device with the saved Bluetooth parameters, reinitializes the
     * protocol, and rebuilds the holder's indicators for this device and protocol.
     */
    private void reconnect() throws IOException, ConnectionException {
        Log.d(TAG, "reconnect()");
        obdDevice.close();
        BtConnectionParameters btConnectionParameters = BradazoApp.getConfig().loadBtConnectionParameters();
        obdDevice.connect(btConnectionParameters);
        reinitialize();
        indicatorsHolder.clear();
        indicatorsHolder.initIndicators(obdDevice, protocol);
    }

    /**
     * Closing the device and clearing the holder happen only once, guarded by isStopped; the state
     * reset runs only for the worker's own stop (outside false).
     */
    private void stopInteractionWithEcu(boolean outside) {
        Log.d(TAG, "stopInteractionWithEcu, outside=" + outside);
        if (!isStopped) {
            isStopped = true;
            obdDevice.close();
            indicatorsHolder.clear();
        }
        if (!outside) {
            state.setEngineState(0);
            state.setConnectionState(0);
        }
    }

    /**
     * Ends the session from outside: the worker loop exits after its current round and the
     * subscriber gets onCompleted unless an error happened first.
     */
    public void stop() {
        stopInteractionWithEcu(true);
    }

    /**
     * Nothing is polled until the caller subscribes and calls connect() on the returned
     * observable.
     */
    @NonNull
    public ConnectableObservable<IndicatorProcessResult> getObservable() {
        return observable;
    }
}
