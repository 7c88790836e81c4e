/*
 * Turns speed samples and separate engine readings into driving events, voice announcements and
 * notifications, and recalibrates volumetric efficiency from idle fuel use. detect is called once
 * per speed sample: it appends the sample, remembers the trip's newest track point, runs the
 * idle-fuel step, then the overspeed and harsh acceleration/braking checks, and returns any
 * Behavior records found. detectLowVoltage, detectEngineOverheating, detectWarmEngine and the DTC
 * methods are called on their own with their readings. Timers and latches live in fields. The
 * warmed-engine flag links the parts: idle data is collected only once it is set, and having moved
 * makes detectWarmEngine set it.
 */
package pro.bradazo.carmonitor.logic;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.CoolantTemperature;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.models.VoiceEvent;
import pro.bradazo.carmonitor.ui.NotificationsManager;
import pro.bradazo.carmonitor.ui.VoiceNotificationManager;

public class EventsDetector {

    //Объявления событий для голосовалки(должны совпадать в раве с тэгами событий)
    public static final String ACCELERATION = "ACCELERATION";
    public static final String BRAKING = "BRAKING";
    public static final String OVERSPEED = "OVERSPEED";
    public static final String TAG = EventsDetector.class.getSimpleName();


    // Additional constants
    private static final double G = 9.807; // 9.807 m/sec^2
    /**
     * Compared with getTangentBetweenTwoPoints, i.e. speed change times 1000 over the time gap;
     * for example 50 to 57 over 1000 ms gives 7.0, which reaches this threshold.
     */
    private static final double HARSH_ACCELERATION = 6.8649; // 0.7 * G
    /**
     * A drop from 60 to 54 over 700 ms gives -6000 / 700 ≈ -8.57, which is at or below this
     * threshold.
     */
    private static final double HARSH_BRAKING = -8.33595; // -0.85 * G

    // Пороговые значения скорости и длительностей событий
    private static final int OVER_SPEED_THRESHOLD = 110; // km/hour
    /**
     * The duration sums the gaps between consecutive samples that are both at or above the
     * threshold. With 1000 ms gaps it is reached on the fifth such gap, so six consecutive fast
     * samples are needed.
     */
    private static final long OVER_SPEED_DURATION = 5000L; // milliseconds
    /**
     * With 1000 ms gaps, three steep gaps in a row are needed (2000 < 2100 <= 3000).
     */
    private static final double HARSH_ACCELERATION_DURATION = 2100.0; // milliseconds
    /**
     * A single steep gap of 700 ms or more is enough to report braking.
     */
    private static final double HARSH_BRAKING_DURATION = 700.0; // milliseconds
    /**
     * Once overheating has lasted this long, each further reading while it persists requests the
     * announcement again.
     */
    private static final long OVERHEATING_MAX_DURATION = 5000L; // milliseconds
    private static final long LOW_VOLTAGE_MAX_DURATION = 5000L; // milliseconds
    /**
     * If coolant reaches 40 within this time of the first warm-engine check, the engine counts as
     * already warm and nothing is announced.
     */
    private static final long BEFORE_ENGINE_IS_WARM_DURATION = 3000L; // milliseconds
    /**
     * Otherwise coolant must stay at 40 or above for this long before the warm-up notification and
     * announcement.
     */
    private static final long AFTER_ENGINE_IS_WARM_DURATION = 1000L; // milliseconds

    //Накопленные значения скорости
    private List<MetricPair> speedData = new ArrayList<>();

    //number of speed data entries processed so far
    private int lastSpeedDataIndex = 0;

    // Переменные для проверки режима прогрева мотора
    private boolean carWasMoving = false;
    /**
     * Only ever set to true here, through setEngineIsWarmed, so once warm it stays warm for this
     * instance.
     */
    private boolean engineIsWarmed = false;

    // Переменные для подсчета времени перегрева, низкого напряжения и прогрева двигателя
    private long overheatStartTime = -1L;
    /**
     * -1 means no timer is running. Each start time is set on the first out-of-range reading and
     * returned to -1 as soon as a reading is back in range.
     */
    private long lowVoltageStartTime = -1L;
    /**
     * Set on the first detectWarmEngine call made before the car moved, and never reset.
     */
    private long engineWarmingStartTime = -1L;
    /**
     * Time the coolant first reached 40 in the current unbroken stretch; it goes back to -1 when
     * coolant drops below 40.
     */
    private long engineIsWarmTime = -1L;

    // Переменные для подсчета времени при превышении скорости
    private long overSpeedDuration = 0L;
    /**
     * Start of the current overspeed episode; it is reported as the event location even though
     * reporting happens 5000 ms later.
     */
    private Point overSpeedPoint = null;
    /**
     * Latch so each episode is reported once, until speed falls below the threshold and the state
     * resets.
     */
    private boolean overSpeedDetected = false;
    // Переменные для подсчета времени резкого торможения и резкого ускорения
    private Point harshBrakingPoint = null;
    /**
     * Braking and acceleration keep separate point, duration and latch triples that follow the
     * same rules as overspeed.
     */
    private boolean harshBrakingDetected = false;
    private long harshBrakingDuration = 0L;
    private boolean harshAccelerationDetected = false;
    private Point harshAccelerationPoint = null;
    private long harshAccelerationDuration = 0L;

    // Переменные для голосовых оповещений и DTC кодов
    private BradazoApp app = BradazoApp.getInstance();
    /**
     * Built when the detector is constructed, so BradazoApp.getInstance() must already be
     * available. Keys here must match the strings later passed to declaimTheSpeech, including the
     * ACCELERATION, BRAKING and OVERSPEED constants, and each key has an English and a Russian
     * clip.
     */
    private VoiceNotificationManager voiceNotificationManager = new VoiceNotificationManager
            .Builder(app)
            .addVoiceEvent(
                    new VoiceEvent("ACCELERATION", "en", R.raw.harsh_accel_en, 3))
            .addVoiceEvent(
                    new VoiceEvent("ACCELERATION", "ru", R.raw.harsh_accel_ru, 3))
            .addVoiceEvent(
                    new VoiceEvent("BRAKING", "en", R.raw.harsh_braking_en, 3))
            .addVoiceEvent(
                    new VoiceEvent("BRAKING", "ru", R.raw.harsh_braking_ru, 3))
            .addVoiceEvent(
                    new VoiceEvent("OVERSPEED", "en", R.raw.overspeed_en, 3))
            .addVoiceEvent(
                    new VoiceEvent("OVERSPEED", "ru", R.raw.overspeed_ru, 3))
            .addVoiceEvent(
                    new VoiceEvent("WARM_ENGINE", "en", R.raw.warmed_up_en, 1))
            .addVoiceEvent(
                    new VoiceEvent("WARM_ENGINE", "ru", R.raw.warmed_up_ru, 1))
            .addVoiceEvent(
                    new VoiceEvent("OVERHEATING", "en", R.raw.engine_overheating_en, true, 60000L))
            .addVoiceEvent(
                    new VoiceEvent("OVERHEATING", "ru", R.raw.engine_overheating_ru, true, 60000L))
            .addVoiceEvent(
                    new VoiceEvent("LOW_VOLTAGE", "en", R.raw.low_voltage_en, true, 60000L))
            .addVoiceEvent(
                    new VoiceEvent("LOW_VOLTAGE", "ru", R.raw.low_voltage_ru, true, 60000L))
            .addVoiceEvent(
                    new VoiceEvent("TROUBLES_FOUND", "en", R.raw.troubles_found_en, true))
            .addVoiceEvent(
                    new VoiceEvent("TROUBLES_FOUND", "ru", R.raw.troubles_found_ru, true))
            .build();
    /**
     * The caller's list from the previous detectNewDtcs call, held by reference; it is null after
     * detectClearingDtcs.
     */
    private List<String> lastDetectedDtcs;


    // Данные о расходе топлива на холостом ходу (когда скорость равна нулю)
    private static class NoLoadData {
        /**
         * Sample time taken from the speed metric's getT.
         */
        private long time;
        private double litersPerHour;

        // Конструктор класса, задает значения переменным времени и потребления
        NoLoadData(long time, double litersPerHour) {
            this.time = time;
            this.litersPerHour = litersPerHour;
        }

        // геттеры
        long getTime() {
            return time;
        }

        double getLitersPerHour() {
            return litersPerHour;
        }
    }


    /**
     * Idle fuel-rate samples collected while a warmed engine sits at zero speed. The list is
     * emptied when the car moves and the calibration runs.
     */
    private ArrayList<NoLoadData> noLoadData = new ArrayList<>();


    // задает состояние прогрева двигателя; при первом прогреве
    // меняет приоритет индикатора температуры охлаждающей жидкости
    private void setEngineIsWarmed(boolean engineIsWarmed) {
        // Acts only on the false-to-true transition, so the indicator priority change happens once
        // per instance.
        if (this.engineIsWarmed != true && engineIsWarmed == true) {
            IndicatorsHolder indicatorsHolder = BradazoApp.getInstance().getIndicatorsHolder();
            // The cast assumes the indicator under this id is a CoolantTemperature; any other type
            // throws ClassCastException.
            CoolantTemperature coolantTemperatureIndicator = (CoolantTemperature)
                    indicatorsHolder.getIndicatorById(1005);
            indicatorsHolder.changePriority(coolantTemperatureIndicator, 1);
            coolantTemperatureIndicator.setDefaultPriority(1);
        }

        this.engineIsWarmed = engineIsWarmed;
    }

    // обнаруживает низкое напряжение, если такое и оповещает о нем голосовалку
    public void detectLowVoltage(double v) {
        // The first low reading only starts the timer, so it never announces. For example,
        // readings below 11.0 at 0, 2000 and 5000 ms announce only at 5000.
        if (v < 11.0) {
            final long currentTime = System.currentTimeMillis();
            if (lowVoltageStartTime != -1
                    && (currentTime - lowVoltageStartTime >= LOW_VOLTAGE_MAX_DURATION)) {
                voiceNotificationManager.declaimTheSpeech("LOW_VOLTAGE");
            }
            if (lowVoltageStartTime == -1) {
                lowVoltageStartTime = currentTime;
            }
        } else {
            // One reading of 11.0 or more clears the timer, so the full 5000 ms wait starts again.
            lowVoltageStartTime = -1L;
        }
    }

    // проверка температуры охлаждающей жидкости и оповещение об ее превышении
    public void detectEngineOverheating(double coolantTemperature) {
        // Exactly 120.0 is not overheating; the timing works as in detectLowVoltage.
        if (coolantTemperature > 120.0) { // перегрев мотора
            final long currentTime = System.currentTimeMillis();

            if (overheatStartTime != -1
                    && (currentTime - overheatStartTime >= OVERHEATING_MAX_DURATION)) {
                voiceNotificationManager.declaimTheSpeech("OVERHEATING");
            }
            if (overheatStartTime == -1) {
                overheatStartTime = currentTime;
            }
        } else {
            overheatStartTime = -1L;
        }
    }

    // если машина уже поехала или мотор прогрет, то прогрев не нужен
    // если же машину только завели, то проверка на прогрев мотора.
    public void detectWarmEngine(double coolantTemperature) {
        // carWasMoving is set by detectZeroSpeed on any nonzero speed. After the car has moved,
        // the engine is treated as warm whatever the temperature, with no announcement.
        if(carWasMoving || engineIsWarmed){
            setEngineIsWarmed(true);
        }else{
            final long currentTime = System.currentTimeMillis();

            // Measured from the first check and never reset, so the 3000 ms window covers only the
            // start of the session.
            if(engineWarmingStartTime == -1){
                engineWarmingStartTime = currentTime;
            }

            // A dip below 40 restarts the 1000 ms hold.
            if(coolantTemperature < 40.0) { //менее 40 градусов мотор еще не прогрет
                if(engineIsWarmTime != -1){ // сбрасываем время достижения температуры прогрева
                    engineIsWarmTime = -1L;
                }
            }else {
                if (engineIsWarmTime == -1) {
                    engineIsWarmTime = currentTime;
                }

                // The window is measured from the first check, not from reaching 40. Example:
                // checks start at 0 and coolant reaches 40 at 10000, so engineIsWarmTime is 10000
                // and the announcement comes on a reading at 11000 or later. After that,
                // engineIsWarmed sends every call to the first branch, so the announcement happens
                // once.
                if(currentTime - engineWarmingStartTime < BEFORE_ENGINE_IS_WARM_DURATION){
                    setEngineIsWarmed(true);
                }else if(currentTime - engineIsWarmTime >= AFTER_ENGINE_IS_WARM_DURATION){
                    setEngineIsWarmed(true);
                    NotificationsManager.showWarmEngineNotification();
                    voiceNotificationManager.declaimTheSpeech("WARM_ENGINE");
                }
            }
        }
    }
    // проверяет, появились ли новые DTC коды
    private boolean checkNewTroublesOccurred(List<String> codes) {
        // With no previous codes, any non-empty list counts as new. Otherwise the result is true
        // only if some code is missing from the previous list: previous [A, B] and now [B, C]
        // gives true, while now [B] gives false. codes must be non-null in the else branch;
        // detectNewDtcs checks this first.
        if (lastDetectedDtcs == null || lastDetectedDtcs.isEmpty()) {
            return (codes == null || codes.isEmpty()) ? false : true;
        } else {
            for (String temp : codes) {
                if (!lastDetectedDtcs.contains(temp)) {
                    return true;
                }
            }
            return false;
        }
    }

    // проверка обнаруженных кодов и оповещение голосовалки о новых ДТС
    public void detectNewDtcs(List<String> codes) {
        // Short-circuiting keeps null and empty lists out of checkNewTroublesOccurred.
        if (codes != null && !codes.isEmpty() && checkNewTroublesOccurred(codes)) {
            //СООБЩАЕМ ОБ ОШИБКАХ
            voiceNotificationManager.declaimTheSpeech("TROUBLES_FOUND");
        }
        // Replaced even when codes is null or empty, so after an empty report every later
        // non-empty report counts as new again.
        lastDetectedDtcs = codes;
    }

    public void detectClearingDtcs() {
        // Makes the next non-empty report announce, even if it repeats earlier codes.
        lastDetectedDtcs = null;
    }


    //Collects idle fuel rate data and recalculates volumetric efficiency when the car starts moving
    private void detectZeroSpeed(double currentFuelRate) {
        // Requires a non-empty speedData; detect appends a sample before calling this.
        MetricPair speedMetric = speedData.get(speedData.size() - 1);
        double speed = speedMetric.getV();

        if (speed != 0.0) {
            if (!carWasMoving) {
                carWasMoving = true;
            }
            // Calibration runs only with a warmed engine, which is also the only time idle samples
            // are collected.
            if (engineIsWarmed) {

                if (noLoadData == null) {
                    noLoadData = new ArrayList<>();
                } else if (noLoadData.size() == 0) {
                    return;
                }

                double summ = 0;
                double totalTime = 0;
                double oldLph = 0;

                //range for volumetric efficiency
                final double minimumVE = 0.01;
                final double maximumVE = 1.5;

                // The first moving sample closes the last idle interval. Each interval j-1 to j is
                // weighted by the fuel rate at its start.
                noLoadData.add(new NoLoadData(speedMetric.getT(), currentFuelRate));
                // Example: idle rates 1.0 at 0 ms and 1.0 at 1000 ms, then moving at 2000 ms, give
                // summ 2.0 and totalTime 2.0 s.
                for (int j = 1; j < noLoadData.size(); j++) {
                    double lph = noLoadData.get(j-1).getLitersPerHour();
                    // Stops at the first rate more than 20% above the one before, and drops every
                    // interval from there on. For example, rates 1.0 then 1.3 keep only the first
                    // interval.
                    if (oldLph != 0.0 && lph > 1.2 * oldLph) { //stop on a fuel rate jump of more than 20%
                        break;
                    }
                    double dt = (noLoadData.get(j).getTime() - noLoadData.get(j - 1).getTime()) / 1000.0;
                    summ += dt * lph;
                    totalTime += dt;
                    oldLph = lph;
                }

                // Cleared whether or not a new value is computed, so the next stop starts from an
                // empty list.
                noLoadData.clear();

                //total time != 0 to avoid division by zero
                if (totalTime != 0.0) {

                    final double VE = BradazoApp.getConfig().loadVolumetricEfficiency();
                    final double ED = BradazoApp.getConfig().loadEngineDisplacement();
                    final double MCC = BradazoApp.getConfig().loadManualConsumptionCoefficient();

                    // The measured idle consumption is scaled by the manual coefficient before
                    // use.
                    summ /= MCC;

                    Log.d(Constants.TAG, TAG + " " + "Target VE is " + VE + ", ED is " + ED + ", Total time is " + totalTime + ", summ is " + summ + ", MCC is " + MCC);

                    // Calculated as (ED / 2) · VE divided by the average idle rate. Example: ED
                    // 2.0, VE 0.8 and an average of 1.0 give 0.8; a higher idle rate gives a lower
                    // value.
                    double newVE = (ED / 2.0) * VE / (summ / totalTime);

                    Log.d(Constants.TAG, TAG + " " + "New calculated volumetric efficiency is " + newVE);

                    if (newVE < minimumVE) {
                        newVE = minimumVE;
                        Log.d(Constants.TAG, TAG + String.format(" Volumetric efficiency is less than %.2f", minimumVE));
                    } else if (newVE > maximumVE) {
                        newVE = maximumVE;
                        Log.d(Constants.TAG, TAG + String.format(" Volumetric efficiency is greater than %.2f", maximumVE));
                    }

                    // After clamping, this fails only for NaN (for example a zero numerator with a
                    // zero summ), which keeps NaN away from the fuel rate calculator.
                    if (newVE >= minimumVE && newVE <= maximumVE) {
                        Log.d(Constants.TAG, TAG + String.format(" Volumetric efficiency was changed to %.2f", newVE));
                        BradazoApp.getFuelRateCalculator().updateVolumetricEfficiency(newVE);
                    }
                }
            }
        } else {
            // Zero-speed samples before warm-up are discarded, so only warm idling feeds the
            // calibration.
            if (engineIsWarmed) {
                if (noLoadData == null) {
                    noLoadData = new ArrayList<>();
                }
                noLoadData.add(new NoLoadData(speedMetric.getT(), currentFuelRate));
            }
        }
    }


    /**
     * Needs two consecutive samples at or above OVER_SPEED_THRESHOLD, so a single fast sample is
     * ignored. Returns at most one Behavior per call.
     */
    private List<Behavior> detectOverSpeed(long tripStartTime) {
        List<Behavior> result = new ArrayList<>();

        int sz = speedData.size();
        MetricPair speed0 = sz >= 2 ? speedData.get(sz - 2) : null;
        MetricPair speed1 = speedData.get(sz - 1);
        if (speed0 != null && speed0.getV() >= OVER_SPEED_THRESHOLD && speed1.getV() >= OVER_SPEED_THRESHOLD) {
            // Если скорость превысила предел
            if (overSpeedDuration == 0 && overSpeedPoint == null) {
                // The point is created only at the start of an episode. Its time is the later
                // sample's offset plus tripStartTime.
                overSpeedPoint = new Point();
                overSpeedPoint.setT(speed1.getT() + tripStartTime);
                // Before any track point is known, the point keeps no coordinates.
                if(lastPoint != null) {
                    overSpeedPoint.setLat(lastPoint.getLat());
                    overSpeedPoint.setLng(lastPoint.getLng());
                }
            }
            // считаем длительность
            overSpeedDuration += (speed1.getT() - speed0.getT());
            // если превышение длится дольше порога, сообщаем о нем один раз
            if (overSpeedDuration >= OVER_SPEED_DURATION) {
                if (!overSpeedDetected) {
                    NotificationsManager.ringtone(app);
                    voiceNotificationManager.declaimTheSpeech(OVERSPEED);
                    overSpeedDetected = true;
                    result.add(new Behavior(overSpeedPoint, OVERSPEED));
                }
            }
        } else { // Если скорость еще не превысила лимит, то чистим старые значения
            // Any pair not fully at or above the threshold ends the episode, so a later overspeed
            // is reported afresh.
            overSpeedDetected = false;
            overSpeedDuration = 0;
            overSpeedPoint = null;
        }

        return result;
    }

    /**
     * The newest gap's slope is tested against both thresholds. They differ in sign, so at most
     * one of the two can accumulate per call. Event points use the earlier sample's time, the
     * start of the steep interval.
     */
    private List<Behavior> detectHarshActions(long tripStartTime) {
        List<Behavior> result = new ArrayList<>();

        int sz = speedData.size();
        if (sz >= 2) {
            MetricPair speed0 = speedData.get(sz - 2);
            MetricPair speed1 = speedData.get(sz - 1);

            double tangentAngle = getTangentBetweenTwoPoints(speed0, speed1);
            if (tangentAngle >= HARSH_ACCELERATION) { //Если прирост скорости превышает максимальный
                // Example: slopes of 7.0 over three 1000 ms gaps bring the duration to 1000, 2000
                // and 3000, so the event fires on the third.
                if(harshAccelerationDuration == 0 && harshAccelerationPoint == null) {
                    harshAccelerationPoint = new Point();
                    harshAccelerationPoint.setT(speed0.getT() + tripStartTime);
                    if(lastPoint != null) {
                        harshAccelerationPoint.setLat(lastPoint.getLat());
                        harshAccelerationPoint.setLng(lastPoint.getLng());
                    }
                }
                //считаем длительность ускорения
                harshAccelerationDuration += (speed1.getT() - speed0.getT());
                // если время больше максимума
                if (harshAccelerationDuration >= HARSH_ACCELERATION_DURATION) {
                    if (!harshAccelerationDetected) {
                        result.add(new Behavior(harshAccelerationPoint, ACCELERATION));
                        NotificationsManager.ringtone(app);
                        voiceNotificationManager.declaimTheSpeech(ACCELERATION);
                        harshAccelerationDetected = true;
                    }
                }
            } else { //Если же прирост скорости не по условию, в переменных все чистим
                // One gap below the threshold resets everything, so the steep climb must be
                // unbroken to be reported.
                harshAccelerationDetected = false;
                harshAccelerationDuration = 0;
                harshAccelerationPoint = null;
            }

            if (tangentAngle <= HARSH_BRAKING) { //Если замедление превышает порог, то контролируем торможение
                if (harshBrakingDuration  == 0 && harshBrakingPoint == null) {
                    harshBrakingPoint = new Point();
                    harshBrakingPoint.setT(speed0.getT() + tripStartTime);
                    if(lastPoint != null) {
                        harshBrakingPoint.setLat(lastPoint.getLat());
                        harshBrakingPoint.setLng(lastPoint.getLng());
                    }
                }
                //в основном то же самое, что в ускорении
                harshBrakingDuration += (speed1.getT() - speed0.getT());
                if (harshBrakingDuration >= HARSH_BRAKING_DURATION) {
                    if (!harshBrakingDetected) {
                        NotificationsManager.ringtone(app);
                        voiceNotificationManager.declaimTheSpeech(BRAKING);
                        result.add(new Behavior(harshBrakingPoint, BRAKING));
                        harshBrakingDetected = true;
                    }
                }
            } else {//Если же замедление меньше порога, то, опять же, все чистим в переменных
                harshBrakingDetected = false;
                harshBrakingDuration = 0;
                harshBrakingPoint = null;
            }
        }

        return result;
    }

    /**
     * Newest non-null track point, kept across calls so events still get coordinates when last()
     * returns null.
     */
    private Point lastPoint;
    /**
     * The sample is appended before any check, because every detector reads the newest entries of
     * speedData. The result lists overspeed events before harsh actions and may be empty.
     */
    public List<Behavior> detect(@NonNull Trip trip, MetricPair speedMetricPair, double currentFuelRate) {
        List<Behavior> result = new ArrayList<>();

        speedData.add(speedMetricPair);

        Point currentPoint = (Point) trip.getTrack().last();
        if(currentPoint != null) {
            this.lastPoint = currentPoint;
        }
        // Sample times are added to this to stamp event points, so an event's time is the trip
        // start plus the sample's time.
        long tripStartTime = trip.getTimeStart().getTime();

        detectZeroSpeed(currentFuelRate);

        result.addAll(detectOverSpeed(tripStartTime));
        result.addAll(detectHarshActions(tripStartTime));

        lastSpeedDataIndex = speedData.size();

        return result;
    }


    // Вычисляем тангенс угла наклона между двумя точками
    // как отношение приращения скорости к приращению времени
    private double getTangentBetweenTwoPoints(@NonNull MetricPair a, @NonNull MetricPair b) {
        // The result is the speed change per 1000 time units; the harsh thresholds above are
        // expressed in this scale.
        double tanA;

        double valueIncrement = (b.getV() - a.getV()) * 1000; //Приращение скорости, умноженное на 1000
        double timeIncrement = b.getT() - a.getT(); //Приращение времени

        // Чтобы не делить на ноль 
        if (timeIncrement <= 0) {
            // A non-increasing time gives 0, which lies between both harsh thresholds, so such a
            // gap resets the acceleration and braking trackers.
            tanA = 0.0;
            Log.e(Constants.TAG, TAG + ":" + "getTangentBetweenTwoPoints() - a >= b");
        } else {
            tanA = valueIncrement / timeIncrement;
        }

        return tanA;
    }

    /**
     * Passes teardown to the voice manager. Call it only after detection has stopped, since the
     * detect methods keep calling the same manager.
     */
    public void unregisterVoiceNotification() {
        voiceNotificationManager.onDestroy();
    }
}
