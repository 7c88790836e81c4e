/*
 * Combines several engine sensor readings into one fuel-consumption reading. init looks up the
 * inner indicators in the shared IndicatorsHolder. It then probes the device for a native
 * consumption command and for each sensor, and records which ones answer in the has flags.
 * getRequest bundles RPM, speed, the available fuel trims and at most one fuel-flow source into a
 * single complex request, using the same precedence as init. processResponseToResultObject turns
 * the complex reply into liters per hour, applies trim corrections, derives per-100 km consumption
 * from speed and feeds it to the app's relative fuel-rate calculator. init must run before
 * getRequest, which dereferences the inner indicators.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.logic.FuelRateCalculator;
import pro.bradazo.carmonitor.logic.RelativeFuelRateCalculator;
import pro.bradazo.carmonitor.obd.ComplexIndicatorRequest;
import pro.bradazo.carmonitor.obd.ComplexIndicatorResponse;
import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.IndicatorRequest;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.obd.SimpleIndicatorRequest;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

/**
 * Advanced economizer (calculates fuel rate based on MAF sensor, RPM and Speed)
 */
public class AvgFuelRate extends AbstractIndicator<AvgFuelRate.EconomizerData>
{
    public static final String TAG = AvgFuelRate.class.getSimpleName();

    /**
     * Both are taken from BradazoApp when the object is built. The calculator decides diesel mode
     * and does every unit conversion below.
     */
    private BradazoApp app = BradazoApp.getInstance();
    private FuelRateCalculator calculator = BradazoApp.getFuelRateCalculator();

    /**
     * Inner indicators are resolved by id in init and stay null until then. A cast throws
     * ClassCastException if the holder maps an id to another type.
     */
    private IntakeAirTemperature iat;
    private IntakeManifoldPressure map;
    private MAFAirFlowRate maf;
    private RPMIndicator rpm;
    private EngineLoad el;
    private VehicleSpeedIndicator vss;
    private ShortTermFuelBank1 stft_b1;
    private ShortTermFuelBank2 stft_b2;

    /**
     * Command for a consumption value read directly from the device. It stays null when the
     * protocol has no entry for this indicator's id or the probe in init fails, and null disables
     * the native path.
     */
    private String nativeRequest = null;

    /**
     * Set by init from probe results. getRequest reads them to choose which sensors to bundle.
     */
    private boolean hasMaf = false;
    private boolean hasMap = false;
    private boolean hasEl = false;
    private boolean hasSTFT_B1 = false;
    private boolean hasSTFT_B2 = false;

    /**
     * Sends requestString and reports whether the reply passes validateResponse and contains the
     * positive code for that request. A null or empty request returns false without using the
     * connection. NoDataException and non-retryable SevenFException types propagate, while the
     * four listed types resend the request recursively with one fewer attempt.
     */
    private boolean initInnerIndicatorByRequestString(@Nullable String requestString,
                                                      @NonNull ConnectionInterface ci,
                                                      int attemptsCount)
            throws IOException, NoDataException, SevenFException, ConnectionException {
        boolean result = false;
        if (requestString != null && !requestString.isEmpty()) {
            String responseString = ci.executeCommand(requestString);

            try {
                OBDDevice.validateResponse(responseString);
                // A result of -1 from getPositiveCodeIndex means the positive code was not found,
                // so the probe counts as failed.
                result = (getPositiveCodeIndex(requestString, responseString) != -1);
                if (!result) {
                    // Logs at most the first five frames of the current call stack, which shows
                    // which probe got the unexpected reply.
                    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
                    StackTraceElement[] stackTrace1 = Arrays.copyOfRange(stackTrace, 0, Math.min(stackTrace.length, 5));
                    String stackTraceLastThreeAsString = TextUtils.join("\n", stackTrace1);
                    Log.e(Constants.TAG, TAG + ": initInnerIndicatorByRequestString(): responseString doesn't contain positiveCode, last 5 elements of stacktrace: \n" + stackTraceLastThreeAsString);
                }
            } catch (SevenFException ex) {
                // With attemptsCount 2, a Busy reply triggers one retry at count 1, and a second
                // error there is rethrown at this line. The total number of sends therefore never
                // exceeds the starting count.
                if (attemptsCount <= 1) throw ex;
                SevenFException.Type type = ex.getType();
                if (type == SevenFException.Type.Busy ||
                        type == SevenFException.Type.ResponsePending ||
                        type == SevenFException.Type.ServiceNotSupportedInSession ||
                        type == SevenFException.Type.RoutineError) {
                    result = initInnerIndicatorByRequestString(requestString, ci, attemptsCount - 1);
                } else {
                    throw ex;
                }
            }
        }
        return result;
    }

    /**
     * Probes the indicator's own request string. On success the indicator is marked available so
     * it can also be used on its own; on failure its availability is left untouched.
     */
    private boolean initInnerIndicator(@NonNull SimpleIndicator indicator,
                                       @NonNull ConnectionInterface ci,
                                       int attemptsCount)
            throws IOException, NoDataException, SevenFException, ConnectionException
    {
        boolean result;
        String requestString = indicator.getRequestString();
        result = initInnerIndicatorByRequestString(requestString, ci, attemptsCount);

        if (result)
            indicator.setAvailable(true);

        return result;
    }

    @Override
    public void init(final ConnectionInterface ci) throws IOException, ConnectionException {
        IndicatorsHolder holder = BradazoApp.getInstance().getIndicatorsHolder();

        iat = (IntakeAirTemperature) holder.getIndicatorById(1015);
        map = (IntakeManifoldPressure) holder.getIndicatorById(1011);
        maf = (MAFAirFlowRate) holder.getIndicatorById(1016);
        rpm = (RPMIndicator) holder.getIndicatorById(1012);
        el = (EngineLoad) holder.getIndicatorById(1004);
        vss = (VehicleSpeedIndicator) holder.getIndicatorById(1013);
        stft_b1 = (ShortTermFuelBank1) holder.getIndicatorById(1006);
        stft_b2 = (ShortTermFuelBank2) holder.getIndicatorById(1008);

        // A native reading is tried only when the protocol defines a command for this indicator's
        // id, with two attempts. A negative or failing probe clears nativeRequest.
        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(this.getId());
        if (indicatorInfo != null) {
            nativeRequest = indicatorInfo.getCommand();

            try {
                if (!initInnerIndicatorByRequestString(nativeRequest, ci, 2)) {
                    nativeRequest = null;
                }
            } catch (NoDataException | SevenFException e) {
                nativeRequest = null;
            }
        }

        // Each sensor is probed in its own try block, so one failure clears only its own flag.
        // IOException and ConnectionException are not caught and abort init.
        try {
            hasMaf = initInnerIndicator(maf, ci, 3);
        } catch (NoDataException | SevenFException e) {
            hasMaf = false;
        }
        try {
            hasMap = initInnerIndicator(map, ci, 3);
            // The IAT result is not stored. If this probe throws after a successful MAP probe, the
            // catch still clears hasMap, so the MAP path needs both sensors.
            initInnerIndicator(iat, ci, 3);
        } catch (NoDataException | SevenFException e) {
            hasMap = false;
        }
        try {
            hasEl = initInnerIndicator(el, ci, 3);
        } catch (NoDataException | SevenFException e) {
            hasEl = false;
        }
        try {
            hasSTFT_B1 = initInnerIndicator(stft_b1, ci, 3);
        } catch (NoDataException | SevenFException e) {
            hasSTFT_B1 = false;
        }
        try {
            hasSTFT_B2 = initInnerIndicator(stft_b2, ci, 3);
        } catch (NoDataException | SevenFException e) {
            hasSTFT_B2 = false;
        }
        setAvailable(false); //never available as usual indicator

        // This indicator gets priority 3, while every inner indicator that getRequest bundles gets
        // 0. RPM and speed are always part of the bundle.
        setPriority(3);
        rpm.setPriority(0);
        vss.setPriority(0);

        if (hasSTFT_B1)
            stft_b1.setPriority(0);
        if (hasSTFT_B2)
            stft_b2.setPriority(0);

        // The precedence matches getRequest: diesel engine load, then the native command, then
        // MAF, then MAP with IAT. The native branch changes nothing because its request is owned
        // by this indicator itself.
        if (calculator.isDieselEngineConsumption() && hasEl) {
            el.setPriority(0);
        }
        else if (nativeRequest != null) {
        }
        else if (hasMaf) {
            maf.setPriority(0);
        }
        else if (hasMap) {
            map.setPriority(0);
            iat.setPriority(0);
        }
    }

    @Override
    public int getId() {
        return 1995;
    }

    @Override
    public IndicatorRequest getRequest() {
        // rpm and vss are always added, and each later add depends on the flags from init. The
        // native command is wrapped as a request owned by this indicator, which is how
        // getIndicatorResponse(this) finds its reply later.
        ComplexIndicatorRequest request = new ComplexIndicatorRequest(this);
        request.add(rpm.getRequest());
        request.add(vss.getRequest());
        if (hasSTFT_B1)
            request.add(stft_b1.getRequest());
        if (hasSTFT_B2)
            request.add(stft_b2.getRequest());
        if (calculator.isDieselEngineConsumption() && hasEl) {
            request.add(el.getRequest());
        }
        else if (nativeRequest != null) {
            request.add(new SimpleIndicatorRequest(this, nativeRequest));
        }
        else if (hasMaf) {
            request.add(maf.getRequest());
        }
        else if (hasMap) {
            request.add(map.getRequest());
            request.add(iat.getRequest());
        }
        return request;
    }

    @Override
    public EconomizerData processResponseToResultObject(IndicatorResponse response) {
        EconomizerData result;
        // A complex response yields EconomizerData, a simple one yields null, and anything else
        // throws IllegalArgumentException. Missing or unparsable sub-readings count as 0.
        if (response instanceof ComplexIndicatorResponse) {
            ComplexIndicatorResponse complexResponse = (ComplexIndicatorResponse) response;
            result = new EconomizerData();

            if (complexResponse.hasIndicator(rpm)) {
                IndicatorResponse rpmResponse = complexResponse.getIndicatorResponse(rpm);
                Integer rpmObj = rpm.processResponseToResultObject(rpmResponse);
                // result.rpm feeds the diesel calculation below and stays 0 when the reply has no
                // RPM.
                result.rpm = rpmObj == null ? 0 : rpmObj;
            }

            //diesel engine
            if (calculator.isDieselEngineConsumption() && complexResponse.hasIndicator(el)) {
                // Diesel mode estimates air flow from RPM and engine load, both truncated to int
                // before calculateDieselMAF; a load of 42.8 is passed as 42.
                final IndicatorResponse engineLoadResponse = complexResponse.getIndicatorResponse(el);
                final Double engineLoadObj = el.processResponseToResultObject(engineLoadResponse);
                double engineLoadResult = engineLoadObj == null ? 0 : (double) engineLoadObj;
                double mafResult = calculator.calculateDieselMAF((int) result.rpm, (int) engineLoadResult);
                result.lph = calculator.getLitersPerHour(mafResult);
                result.hasLph = true;
            }
            else if (nativeRequest != null) {
                // A non-simple or unparsable native reply leaves hasLph false, so the sensor
                // fallbacks below still run.
                IndicatorResponse nativeResponse = complexResponse.getIndicatorResponse(this);
                if (nativeResponse instanceof SimpleIndicatorResponse) {
                    SimpleIndicatorResponse simpleNativeResponse = (SimpleIndicatorResponse)nativeResponse;
                    Double lph = processToDouble(getClass(), protocol, simpleNativeResponse.getResultString());
                    if (lph != null) {
                        result.lph = lph;
                        result.hasLph = true;
                    }
                }
            }

            // The fallbacks run only when neither the diesel nor the native path produced lph. MAF
            // comes first; otherwise RPM, MAP and IAT must all be present.
            if (!result.hasLph) {
                if (complexResponse.hasIndicator(maf)) {
                    IndicatorResponse mafResponse = complexResponse.getIndicatorResponse(maf);
                    Double mafObj = maf.processResponseToResultObject(mafResponse);
                    double mafResult = mafObj == null ? 0 : mafObj;
                    result.lph = calculator.getLitersPerHour(mafResult);
                    result.hasLph = true;
                }
                else if (complexResponse.hasIndicator(rpm)
                        && complexResponse.hasIndicator(map)
                        && complexResponse.hasIndicator(iat)) {
                    // RPM is parsed again here as an int instead of reusing result.rpm.
                    IndicatorResponse rpmResponse = complexResponse.getIndicatorResponse(rpm);
                    Integer rpmObj = rpm.processResponseToResultObject(rpmResponse);
                    int rpmResult = rpmObj == null ? 0 : rpmObj;

                    IndicatorResponse mapResponse = complexResponse.getIndicatorResponse(map);
                    Integer mapObj = map.processResponseToResultObject(mapResponse);
                    int mapResult = mapObj == null ? 0 : mapObj;

                    IndicatorResponse iatResponse = complexResponse.getIndicatorResponse(iat);
                    Integer iatObj = iat.processResponseToResultObject(iatResponse);
                    int iatResult = iatObj == null ? 0 : iatObj;

                    double mafResult = calculator.calculateMAF(rpmResult, mapResult, iatResult);

                    result.lph = calculator.getLitersPerHour(mafResult);
                    result.hasLph = true;
                }
            }

            // Corrections apply only when some lph exists. A missing short-term trim counts as
            // 0.0, and the commanded equivalence and long-term trims come from the saved config,
            // not from the reply.
            if (result.hasLph) {
                double stftb1 = 0.0;
                if (complexResponse.hasIndicator(stft_b1)) {
                    IndicatorResponse stftb1Response = complexResponse.getIndicatorResponse(stft_b1);
                    Double stftb1Obj = stft_b1.processResponseToResultObject(stftb1Response);
                    stftb1 = stftb1Obj == null ? 0 : stftb1Obj;
                }

                double stftb2 = 0.0;
                if (complexResponse.hasIndicator(stft_b2)) {
                    IndicatorResponse stftb2Response = complexResponse.getIndicatorResponse(stft_b2);
                    Double stftb2Obj = stft_b2.processResponseToResultObject(stftb2Response);
                    stftb2 = stftb2Obj == null ? 0 : stftb2Obj;
                }

                result.lph = calculator.applyCorrections(
                        result.lph,
                        BradazoApp.getConfig().loadCommandedEquivalence(),
                        stftb1,
                        BradazoApp.getConfig().loadLTFTB1(),
                        stftb2,
                        BradazoApp.getConfig().loadLTFTB2()
                );
            }

            // Per-distance consumption needs speed. Without a speed reply, hasLp100km stays false
            // and nothing is sent to the relative calculator.
            if (complexResponse.hasIndicator(vss)) {
                IndicatorResponse vssResponse = complexResponse.getIndicatorResponse(vss);
                Integer speedObj = vss.processResponseToResultObject(vssResponse);
                result.speed = speedObj == null ? 0 : speedObj;
                // Below 1, lp100km is forced to 0 and marked valid even when lph is unknown.
                if (result.speed < 1.0) {
                    result.lp100km = 0;
                    result.hasLp100km = true;
                }
                else
                if (result.hasLph) {
                    result.lp100km = calculator.getLitersPer100Km(result.lph, result.speed);
                    result.hasLp100km = true;
                }

                if (result.hasLp100km) {
                    // Each computed lp100km, including the forced zero, is pushed with the current
                    // wall-clock time into the app's relative calculator, so parsing has this side
                    // effect.
                    RelativeFuelRateCalculator.FuelRateData fuelRateData = new RelativeFuelRateCalculator.FuelRateData(System.currentTimeMillis(), result.lp100km);
                    app.getRelativeCalculator().addCurrentFuelRate(fuelRateData);
                }
            }

        } else if (response instanceof SimpleIndicatorResponse) {
            result = null;
        } else {
            throw new IllegalArgumentException("IndicatorResponse for AvgFuelRate must be instanceof IndicatorResponse");
        }
        return result;
    }

    @Override
    public void onReadFailed() {

    }

    @Override
    public int getRecommendedInterval() {
        return 1000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorEconomizer;
    }

    @Nullable
    @Override
    public Boolean isAvailable(){
        return super.isAvailable();
    }

    @Override
    public EconomizerData getMinValue() {
        // Only lp100km is set; the other fields keep their Java defaults.
        EconomizerData t = new EconomizerData();
        t.lp100km = 0.0;
        return t;
    }

    @Override
    public EconomizerData getMaxValue() {
        EconomizerData t = new EconomizerData();
        // The upper bound scales with the configured consumption: a value of 8 gives 4.5 × 8 =
        // 36.0.
        t.lp100km = 4.5f * (float) BradazoApp.getConfig().loadFabricConsumption();
        return t;
    }

    @Override
    public String getDimension() {
        return "L/100";
    }

    /**
     * Result of one combined read. The has flags separate a real 0 from a value never computed,
     * since a stopped vehicle yields lp100km 0 with hasLp100km true.
     */
    public static class EconomizerData {
        public double lp100km;
        public double speed;
        public double lph;
        public double rpm;
        public double afr;
        public boolean hasLp100km;
        public boolean hasLph;

        @Override
        public String toString() {
            return "EconomizerData{" +
                    "lp100km=" + lp100km +
                    ", speed=" + speed +
                    ", lph=" + lph +
                    ", rpm=" + rpm +
                    ", afr=" + afr +
                    ", hasLp100km=" + hasLp100km +
                    ", hasLph=" + hasLph +
                    '}';
        }
    }
}
