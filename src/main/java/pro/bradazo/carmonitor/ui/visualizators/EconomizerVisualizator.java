/*
 * Drives a fuel-economy gauge from EconomizerData samples. Each setValue call records the sample
 * with its arrival time. At most every 500 ms, the samples from the last second are averaged to
 * set the needle and its label. The averaged speed picks litres per 100 km or litres per hour, and
 * the gauge range changes only when that choice changes. For transmissions not marked automatic,
 * it estimates the gear from rpm over speed and lights gear hints from rpm and the last averaged
 * consumption.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.models.Vehicle;
import pro.bradazo.carmonitor.ui.components.VintageGauge;

public class EconomizerVisualizator extends BlockVisualizator {
    private static final String TAG = EconomizerVisualizator.class.getSimpleName();

    /**
     * Resolved per instance from the application, so BradazoApp must be initialised before
     * construction.
     */
    @ColorInt
    private final int GEAR_ACTIVE_COLOR = BradazoApp.getInstance().getResources().getColor(R.color.economizerRed);
    @ColorInt
    private final int GEAR_INACTIVE_COLOR = BradazoApp.getInstance().getResources().getColor(R.color.economizerGearUpDown);

    /**
     * Minimum gap in milliseconds between gauge redraws; samples still pile up between redraws.
     */
    private final long GAUGE_UPDATE_TIME = 500;
    /**
     * Samples older than this many milliseconds are dropped before averaging.
     */
    private final long GAUGE_WINDOW_TIME = 1000;

    private VintageGauge mVintageGauge;
    private long lastUpdated;
    private ImageView gearUpImageView;
    private ImageView gearDownImageView;
    private TextView gearUpTextView;
    private TextView gearDownTextView;

    /**
     * Kept in arrival order, which getAverageValueAndDeleteOld relies on to cut all old entries at
     * the first recent one.
     */
    private List<QuadroFloatAtTime> quadros = new ArrayList<>();
    /**
     * Starts at 0, which matches neither type, so the first setValueType call always sets the
     * gauge range.
     */
    private int valueType;
    private final int TYPE_LITRES_PER_100_KM = 1;
    private final int TYPE_LITRES_PER_HOUR = 2;
    private AvgFuelRate.EconomizerData averageValue = new AvgFuelRate.EconomizerData();
    private int currentGear = 0;

    private Vehicle.Transmission transmission;

    protected class QuadroFloatAtTime {
        AvgFuelRate.EconomizerData quadroFloat;
        long time;

        public QuadroFloatAtTime(AvgFuelRate.EconomizerData quadroFloat, long time) {
            this.quadroFloat = quadroFloat;
            this.time = time;
        }
    }

    /**
     * Implicitly runs the no-arg parent constructor, so mTitle, mValue, mDimension and
     * mIndicatorLayout stay null. This class fills mLayout from its own layout, and its overrides
     * never touch those fields.
     */
    public EconomizerVisualizator(Context context) {
        this.mContext = context;
        mLayout = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.visualizator_economizer, null, false);
        mVintageGauge = (VintageGauge) mLayout.findViewById(R.id.gauge);
        gearUpImageView = (ImageView) mLayout.findViewById(R.id.gearUpImage);
        gearDownImageView = (ImageView) mLayout.findViewById(R.id.gearDownImage);
        gearUpTextView = (TextView) mLayout.findViewById(R.id.gearUpText);
        gearDownTextView = (TextView) mLayout.findViewById(R.id.gearDownText);

        mVintageGauge.setColored(true);
        mVintageGauge.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        transmission = BradazoApp.getConfig().loadTransmission();
        // Automatic transmissions get no gear hints, so all four gear views are hidden.
        if (transmission != null && transmission.isAutomatic()) {
            gearDownTextView.setVisibility(View.GONE);
            gearUpTextView.setVisibility(View.GONE);
            gearDownImageView.setVisibility(View.GONE);
            gearUpImageView.setVisibility(View.GONE);
        }
    }

    protected AvgFuelRate.EconomizerData getAverageValueAndDeleteOld() {
        long currentTime = System.currentTimeMillis();
        int i;
        for (i = 0; i < quadros.size(); i++) {
            // Example: with samples at 1000, 1600 and 2100 ms and the current time at 2300, the
            // cutoff is 1300. The loop stops at index 1, and only the last two samples are kept
            // and averaged.
            if (quadros.get(i).time >= currentTime - GAUGE_WINDOW_TIME) {
                break;
            }
        }
        // Copying the sub-list gives an independent list instead of a view backed by the old one.
        quadros = new ArrayList<>(quadros.subList(i, quadros.size()));
        averageValue.lp100km = 0;
        averageValue.speed = 0;
        averageValue.lph = 0;
        averageValue.rpm = 0;
        for (QuadroFloatAtTime qt : quadros) {
            AvgFuelRate.EconomizerData quadroFloat = qt.quadroFloat;
            averageValue.lp100km += quadroFloat.lp100km;
            averageValue.speed += quadroFloat.speed;
            averageValue.lph += quadroFloat.lph;
            averageValue.rpm += quadroFloat.rpm;
        }
        int n = quadros.size();
        // With no samples in the window, all four averages stay 0, which avoids dividing by zero.
        if (n != 0) {
            averageValue.lp100km /= n;
            averageValue.speed /= n;
            averageValue.lph /= n;
            averageValue.rpm /= n;
        }
        return averageValue;
    }

    private void setValueType(int valueType) {
        if (valueType != this.valueType) {
            this.valueType = valueType;
            if (valueType == TYPE_LITRES_PER_100_KM) {
                // The lp100km fields of the indicator's min and max are truncated to int for the
                // gauge.
                mVintageGauge.setMinValue(Double.valueOf(((AvgFuelRate.EconomizerData) mIndicator.getMinValue()).lp100km).intValue());
                mVintageGauge.setMaxValue(Double.valueOf(((AvgFuelRate.EconomizerData) mIndicator.getMaxValue()).lp100km).intValue());
            } else {
                mVintageGauge.setMinValue(0);
                mVintageGauge.setMaxValue(50);
            }
        }
    }

    @Override
    public void setValue(Object v) {
        if (v instanceof AvgFuelRate.EconomizerData) {
            AvgFuelRate.EconomizerData economizerData = (AvgFuelRate.EconomizerData) v;
            double speed = economizerData.speed;
            double rpm = economizerData.rpm;
            // This runs before currentGear is recomputed below, so the hints use the gear
            // estimated on the previous call.
            setRpmValue(rpm);
            // estimate the gear from the rpm / speed ratio
            if (!(speed > 0)) {
                currentGear = 0;
            } else {
                // Example: 2000 rpm at a speed of 50 gives x = 40, which falls in the 36 to 50
                // band, so gear 5.
                double x = rpm / speed;
                if (x >= 105) {
                    currentGear = 1;
                } else if (x >= 83) {
                    currentGear = 2;
                } else if (x >= 67) {
                    currentGear = 3;
                } else if (x >= 50) {
                    currentGear = 4;
                } else if (x >= 36) {
                    currentGear = 5;
                } else if (x >= 20) {
                    currentGear = 6;
                } else {
                    currentGear = 6;
                }
            }

            quadros.add(new QuadroFloatAtTime(economizerData, System.currentTimeMillis()));
            long currentTime = System.currentTimeMillis();
            // lastUpdated is 0 only before the first redraw, so the first sample is drawn at once.
            if (lastUpdated == 0 || currentTime > lastUpdated + GAUGE_UPDATE_TIME) {
                AvgFuelRate.EconomizerData quadroFloat = getAverageValueAndDeleteOld();
                if (quadroFloat.speed < 1) {
                    setValueType(TYPE_LITRES_PER_HOUR);
                } else {
                    setValueType(TYPE_LITRES_PER_100_KM);
                }
                lastUpdated = currentTime;
                float value;
                String text;
                if (valueType == TYPE_LITRES_PER_100_KM) {
                    // Truncates to one decimal: 7.89 becomes 78 tenths, then 7.8.
                    value = (int) (10 * (float) quadroFloat.lp100km) / 10f;
                    text = mIndicator.formatWithDimension(value);
                } else {
                    value = (float) quadroFloat.lph;
                    text = String.format("%.1f %s", value, "L/h");
                }
                // A null transmission gets no gear number, though setRpmValue still updates the
                // hints for it.
                if (transmission != null && !transmission.isAutomatic()) {
                    text = text + " " + currentGear;
                }
                mVintageGauge.setValue(value, text);
            }

        }
    }

    @Override
    public void setIndicator(AbstractIndicator<?> indicator) {
        // Does not call the parent setIndicator, so no title or dimension is set.
        mIndicator = indicator;
        if (indicator.getMinValue() instanceof AvgFuelRate.EconomizerData) {
            // Setting the type first gives the gauge its litres-per-100-km range. The minimum then
            // becomes the first recorded sample and is drawn at once if no redraw has happened
            // yet.
            setValueType(TYPE_LITRES_PER_100_KM);
            setValue(mIndicator.getMinValue());
        }
    }

    private void activateGearUp() {
        gearUpTextView.setTextColor(GEAR_ACTIVE_COLOR);
        gearUpImageView.setColorFilter(GEAR_ACTIVE_COLOR);
    }

    private void deactivateGearUp() {
        gearUpTextView.setTextColor(GEAR_INACTIVE_COLOR);
        gearUpImageView.setColorFilter(GEAR_INACTIVE_COLOR);
    }

    private void activateGearDown() {
        gearDownTextView.setTextColor(GEAR_ACTIVE_COLOR);
        gearDownImageView.setColorFilter(GEAR_ACTIVE_COLOR);
    }

    private void deactivateGearDown() {
        gearDownTextView.setTextColor(GEAR_INACTIVE_COLOR);
        gearDownImageView.setColorFilter(GEAR_INACTIVE_COLOR);
    }

    private void setRpmValue(double value) {
        if (transmission == null || !transmission.isAutomatic()) {
            // With no transmission the count stays -1, so currentGear is never below it and the
            // gear-up hint never lights.
            long gearsCount = -1;
            if (transmission != null) gearsCount = transmission.getGears();
            if (value >= 2500 && averageValue.lp100km > 0) {
                if (currentGear < gearsCount) {
                    activateGearUp();
                } else {
                    deactivateGearUp();
                }
                deactivateGearDown();
            } else if (value <= 700 && averageValue.lp100km > 0) {
                deactivateGearUp();
                if (currentGear > 0) {
                    activateGearDown();
                } else {
                    deactivateGearDown();
                }
            } else {
                deactivateGearUp();
                deactivateGearDown();
            }
        }
    }
}
