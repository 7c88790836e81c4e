package pro.bradazo.carmonitor.ui.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;

/**
 * View that shows an animated arc gauge
 *
 */
public final class VintageGauge extends View {

    /**
     * Field initializers run in declaration order, so this must stay above the colour fields,
     * which read it during construction.
     */
    private Resources appResources = BradazoApp.getInstance().getResources();


    private final static String TAG = VintageGauge.class.getSimpleName();

    //start and size of visible gauge arc, in degrees (canvas angles, clockwise from 3 o'clock)
    private final float arcFromDegree = 125;
    private final float arcSizeDegree = 290;

    //margin of the gauge inside the view, relative to its width
    private final float   mainMargin = 0.1f;
    //width of the rim relative to rectangle width
    private final float   gaugeWidth = 0.15f;

    //GAUGE PARAMETERS
    //degrees left free on each side of the arc
    private final float   arcDeltaDegree         = 35;

    private final float   borderWidth             = 0;

    //gauge colors
    private final int   GREEN                     = appResources.getColor(R.color.economizerGreen);
    private final int   YELLOW                    = appResources.getColor(R.color.economizerYellow);
    private final int   RED                       = appResources.getColor(R.color.economizerRed);
    private final int   GRAY                      = appResources.getColor(R.color.visualizatorBlockBackgroundRing); //frame grey
    private final int   STANDARD_COLOR           = appResources.getColor(R.color.visualizatorBlockRing);


    //colors for sectors
    private       int   sectorCount            = 3;
    /**
     * Filled from the colour fields above, so those must be declared first. Its length (3) caps
     * sectorCount for the copies in setSectorSizes and setSectorColors.
     */
    private       int[] sectorColors           = new int[] { GREEN, YELLOW, RED};

    //Cumulative ends of sectors as fractions of the scale
    private       float[] sectorSizes          = new float[] { 0.33f, 0.66f, 1f};
    private final float blinkingDelta           = 0.20f;
    private final float blinkRadius             = 0.06f;
    private final MaskFilter blurMaskFilter     = new BlurMaskFilter(blinkRadius, BlurMaskFilter.Blur.NORMAL);

    private int scaleMinValue = -30;
    private int scaleMaxValue = 110;

    //Variables used to implement gauge hand animation
    private       boolean handInitialized         = false;
    /**
     * Starts at the scale minimum (-30) because it is declared after scaleMinValue.
     */
    private       float   handPosition            = scaleMinValue;
    private       float   handTarget              = scaleMinValue;
    private       float   handVelocity            = 0;
    private       float   handAcceleration        = 0;
    private       long    lastHandMoveTime        = -1L;
    private AvgFuelRate.EconomizerData complexGauge = null;

    private boolean colored                       = false;

    private String displayValue = "";

    private boolean isBlinking              = false;
    private boolean blinkingIsForbidden     = false;
    private long    timeBetweenBlinking     = -1L;   // in ms
    private long    lastBlinkingStartTime   = -1L;   // in ms


    //Drawing tools
    private RectF   faceRectF;
    private RectF   innerBorderRectF;
    private RectF   outerBorderRectF;
    private Paint   outerRectPaint;
    private Paint   faceRectPaint;
    private Paint   borderPaint;
    private Paint   blurPaint;
    private Paint   valuePaint;
    private Paint   metricsPaint;
    private Paint   extraPaint;

    //Animator that takes care of gauge hand position
    private ObjectAnimator handAnimator;

    private Bitmap background;

    /**
     *
     * @param context Context to create visualizator in
     */
    public VintageGauge(final Context context) {
        super(context);
        init(context, null);
    }

    public VintageGauge(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VintageGauge(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Function to set accurate degree values for sector
     * @return Degrees that are left for sector
     */
    public float getArcDeltaDegree() {
        // With a 290° arc this gives (360 - 290) / 2 = 35, the same as arcDeltaDegree.
        return (360 - arcSizeDegree)/2;
    }


    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // This relies on onSaveInstanceState always returning a Bundle, and on the keys matching
        // the ones written there.
        final Bundle bundle = (Bundle) state;
        final Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);
        handInitialized = bundle.getBoolean("handInitialized");
        handPosition = bundle.getFloat("handPosition");
        handTarget = bundle.getFloat("handTarget");
        handVelocity = bundle.getFloat("handVelocity");
        handAcceleration = bundle.getFloat("handAcceleration");
        lastHandMoveTime = bundle.getLong("lastHandMoveTime");
        displayValue = bundle.getString("displayValue");

        // Only lp100km is saved, so other fields of a restored complexGauge keep their defaults.
        if (bundle.getBoolean("hasComplexGauge", false) == true)
        {
            if (complexGauge == null)
            {
                complexGauge = new AvgFuelRate.EconomizerData();
            }

            complexGauge.lp100km = bundle.getDouble("complexGauge_second");
        }

    }

    /** {@inheritDoc} */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final Bundle state = new Bundle();
        state.putParcelable("superState", superState);
        state.putBoolean("handInitialized", handInitialized);
        state.putFloat("handPosition", handPosition);
        state.putFloat("handTarget", handTarget);
        state.putFloat("handVelocity", handVelocity);
        state.putFloat("handAcceleration", handAcceleration);
        state.putLong("lastHandMoveTime", lastHandMoveTime);
        state.putString("displayValue", displayValue);

        if (complexGauge != null)
        {
            state.putBoolean("hasComplexGauge", true);
            state.putDouble("complexGauge_second", complexGauge.lp100km);
        }

        return state;
    }

    /**
     * Initialize the control. This code is in a separate method so that it can be
     * called from all constructors.
     */
    private void init(Context context, AttributeSet attrs) {
        initDrawingTools();
    }


    /**
     * Initialization
     */
    private void initDrawingTools() {
        // The face arc is inset by half its stroke, so the 0.15 stroke spans radius 0.25 to 0.4.
        // That lines up with the inner border (radius 0.25) and the outer border (radius 0.4).
        final float faceRectMargin = gaugeWidth;
        final float borderRectMargin      = borderWidth/2;

        // Rectangle for face oval

        faceRectF = new RectF(
                mainMargin + faceRectMargin/2,
                mainMargin + faceRectMargin/2,
                (1 - mainMargin - faceRectMargin/2),
                (1 - mainMargin - faceRectMargin/2));

        // Rectangle for inner border oval

        innerBorderRectF = new RectF(
                //positions to the 0.25 and 0.75 to make it a square
                0.25f - borderRectMargin,
                0.25f - borderRectMargin,
                0.75f + borderRectMargin,
                0.75f + borderRectMargin);

        // Rectangle for outer border oval

        outerBorderRectF = new RectF(
                mainMargin + borderRectMargin,
                mainMargin + borderRectMargin,
                (1 - mainMargin - borderRectMargin),
                (1 - mainMargin - borderRectMargin));


        //gray background of gauge margins
        outerRectPaint = new Paint();
        outerRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        outerRectPaint.setColor(GRAY);
        outerRectPaint.setStyle(Paint.Style.STROKE);
        outerRectPaint.setStrokeWidth(gaugeWidth + borderWidth*2);

        // paint of the filled part of the arc
        faceRectPaint = new Paint();
        faceRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        faceRectPaint.setColor(STANDARD_COLOR);
        faceRectPaint.setStyle(Paint.Style.STROKE);
        faceRectPaint.setStrokeWidth(gaugeWidth);

        borderPaint = new Paint();
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 is Android's hairline mode: one pixel wide whatever the canvas
        // scale.
        borderPaint.setStrokeWidth(borderWidth);

        blurPaint = new Paint();
        blurPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        blurPaint.setStyle(Paint.Style.STROKE);
        // This is in canvas units after onDraw scales by the width, so it is 6% of the view width.
        blurPaint.setStrokeWidth(blinkRadius);
        blurPaint.setMaskFilter(blurMaskFilter);

        BradazoApp.getInstance().getApplicationContext();

        // main text paint
        valuePaint = new Paint();
        valuePaint.setColor(appResources.getColor(R.color.visualizatorBlockValue));
        valuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // metrics text paint
        metricsPaint = new Paint();
        metricsPaint.setColor(appResources.getColor(R.color.visualizatorBlockMetric));
        metricsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        metricsPaint.setTextAlign(Paint.Align.CENTER);
        // extra text paint
        extraPaint = new Paint();
        extraPaint.setColor(appResources.getColor(R.color.visualizatorBlockMetric));
        extraPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        extraPaint.setTextAlign(Paint.Align.CENTER);

        // Each animation frame writes handPosition and invalidates, so the arc redraws as the hand
        // moves. Null values are ignored.
        handAnimator = ObjectAnimator.ofFloat(this, new Property<VintageGauge, Float>(Float.class, "handPosition") {
            @Override
            public Float get(VintageGauge object) {
                return object.handPosition;
            }

            @Override
            public void set(final VintageGauge object, final Float value) {

                if (value != null) {
                    object.handPosition = value;
                }
                object.invalidate();
            }
        }, handPosition);
        handAnimator.setInterpolator(new LinearInterpolator());
    }

    //setters for sectors


    /**
     * Set amount of shown sectors
     *
     * @param value
     */
    public void setSectorCount(int value) {
        // Call this before setSectorSizes and setSectorColors, because they copy exactly
        // sectorCount entries.
        sectorCount = value;
    }

    public void setSectorSizes(float... value) {
        // value must hold at least sectorCount entries, and sectorCount must not exceed 3.
        System.arraycopy(value, 0, sectorSizes, 0, sectorCount);
    }

    public void setSectorColors(@ColorInt int... value) {
        System.arraycopy(value, 0, sectorColors, 0, sectorCount);
    }


    /**
     * Maintain a perfect circle
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Set desired width depending on Spec mode and its size
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Set desired height depending on Spec mode and its size
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Find out smallest side (between width and height)
        final int chosenWidth = chooseDimension(widthMode, widthSize);
        final int chosenHeight = chooseDimension(heightMode, heightSize);
        final int chosenDimension = Math.min(chosenWidth, chosenHeight);

        // Both sides take the smaller dimension, so the view is square. onDraw needs this because
        // it scales both axes by the width.
        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    private int getPreferredSize() {
        return 300;
    }

    private float valueToAngle(double value) {

        // This is degrees per scale unit. With the default range of -30 to 110: 290 / 140 ≈ 2.07°
        // per unit, so a value of 40 maps to 70 × 2.07 ≈ 145°.
        double valPerDegree = arcSizeDegree / (float) (scaleMaxValue - scaleMinValue);
        float  angle        = (float) ((value - scaleMinValue) * valPerDegree);

        return angle;
    }

    /**
     * Draws a radial line between the inner and outer border ovals
     */
    private void drawLineBorder(Canvas canvas, float lineDegree)
    {

        float lineRadians = (float) Math.toRadians(lineDegree);
        float r = 0.5f;
        float R = 0.8f;

        // These use math angles (counterclockwise, y up). The y is flipped below to fit canvas
        // coordinates. r and R, halved around the centre 0.5, give radii 0.25 and 0.4, the two
        // border ovals.
        float fromX = (r * (float) Math.cos(lineRadians));
        float fromY = (r * (float) Math.sin(lineRadians));
        float toX = (R * (float) Math.cos(lineRadians));
        float toY = (R * (float) Math.sin(lineRadians));

        canvas.drawLine(0.5f + fromX / 2,
                1f - (fromY / 2 + 0.5f),
                0.5f + toX / 2,
                1f - (toY / 2 + 0.5f),
                borderPaint);
    }

    private float getSectorStartAngle(int sectorId)
    {
        // For example, sector 1 starts at 125 + 290 × 0.33 ≈ 220.7°.
        return  arcFromDegree + ((sectorId == 0) ? 0 : (arcSizeDegree * sectorSizes[sectorId - 1]));
    }

    /**
     * Draws borders on sectors
     */
    private void drawBorders(Canvas canvas, int bordersToDraw)
    {
        borderPaint.setColor(Color.parseColor("#FF000000"));   //black

        //draw the unfilled part of the border arcs in black
        float handAngle = valueToAngle(handPosition);
        // The unfilled remainder runs from the hand angle to the arc end.
        canvas.drawArc(innerBorderRectF, arcFromDegree + handAngle, arcSizeDegree - handAngle, false, borderPaint);
        canvas.drawArc(outerBorderRectF, arcFromDegree + handAngle, arcSizeDegree - handAngle, false, borderPaint);

        //filled part of the border arcs in the color of the current sector
        borderPaint.setColor(faceRectPaint.getColor());
        canvas.drawArc(innerBorderRectF, arcFromDegree, handAngle, false, borderPaint);
        canvas.drawArc(outerBorderRectF, arcFromDegree, handAngle, false, borderPaint);

        //draw the black line at the end of the arc
        borderPaint.setColor(Color.parseColor("#FF000000"));   //black
        // Canvas angle 125 + 290 - 360 = 55° (the arc end) becomes the math angle 360 - 55 = 305°.
        drawLineBorder(canvas, 360 - (arcFromDegree + arcSizeDegree - 360));

        //draw sector rims (last is already done)
        for (int currentBorder = sectorCount - 1; currentBorder >= sectorCount - bordersToDraw; currentBorder--)
        {
            float arcBorderFromDegree = getSectorStartAngle(currentBorder);
            float lineDegree          = 360 - arcBorderFromDegree;
            // The boundary of sector 0 coincides with the arc start, so it is drawn only while the
            // hand rests at the minimum.
            if (handPosition == scaleMinValue || currentBorder != 0)
            {
                drawLineBorder(canvas, lineDegree);
            }
        }

    }

    /**
     * Draws thin blurry glowing arc behind the main one and thus under the rims
     * @param canvas
     * @param sectorId
     */
    private void drawBlurArc(Canvas canvas, int sectorId)
    {
        if (!blinkingIsForbidden) {

            final float blurArcFromDegree = arcFromDegree;
            // The two arcFromDegree terms cancel, so the sweep equals the hand angle.
            float blurArcSweepDegree = valueToAngle(handPosition) - blurArcFromDegree + arcFromDegree;

            blurPaint.setColor(sectorColors[sectorId]);
            canvas.drawArc(outerBorderRectF, blurArcFromDegree, blurArcSweepDegree, false, blurPaint);
        }
    }

    /**
     * Blinks the last sector on visualizator
     */
    private void startBlinking(Canvas canvas, int sectorId) {
        if (!blinkingIsForbidden) {
            long t = System.currentTimeMillis();

            if (!isBlinking) {
                isBlinking = true;
                lastBlinkingStartTime = t;
                // The period shrinks with the sector index, e.g. sector 2 gives 300 / 3 = 100 ms
                // on, then 100 ms off.
                timeBetweenBlinking = 300 / (sectorId + 1);
            }

            //ms
            if (t <= lastBlinkingStartTime + timeBetweenBlinking) {
                drawBlurArc(canvas, sectorId);
            } else if (t < lastBlinkingStartTime + 2 * timeBetweenBlinking) {
                //this `else` is just an action to not draw it!
            } else //equal or bigger
            {
                lastBlinkingStartTime = t;
                drawBlurArc(canvas, sectorId);
            }
            // Each frame schedules another while blinking is allowed, which keeps the blink cycle
            // running.
            invalidate();
        }
    }

    private void stopBlinking()
    {
        isBlinking = false;
    }


    /**
     * Forbids the animation to work anymore
     */
    public void forbidBlinking()
    {
        stopBlinking();
        blinkingIsForbidden = true;
    }

    /**
     * Drawing of an animated "hand"
     */
    private void drawHand(final Canvas canvas) {
        if (handInitialized) {
            float handAngle = valueToAngle(handPosition);

            // Draw the background of our border
            canvas.drawArc(faceRectF, arcFromDegree, arcSizeDegree, false, outerRectPaint);

            if (!this.colored)
            {
                //If it is monochrome, draw simple solid color
                faceRectPaint.setColor(STANDARD_COLOR);
                canvas.drawArc(faceRectF, arcFromDegree, handAngle, false, faceRectPaint);
            }
            else
            {
                float total = scaleMaxValue - scaleMinValue;

                //choose sector to draw
                int sectorId;
                // This picks the first sector whose cumulative end is at or above the hand
                // position.
                for (sectorId = 0; sectorId < sectorCount; sectorId++)
                {   if (handPosition <= scaleMinValue + sectorSizes[sectorId] * total)
                    break;
                }

                //set colors, sizes, etc.
                faceRectPaint.setColor(sectorColors[sectorId]);
                // This is the current sector's width in scale units, e.g. sector 1: 140 × (0.66 -
                // 0.33) = 46.2.
                float sectorSize = (total * (sectorSizes[sectorId] - ((sectorId == 0) ? 0 : sectorSizes[sectorId - 1])));
                final float blinkingSectorStart = scaleMinValue + (sectorSizes[sectorId] * total) - blinkingDelta * sectorSize;
                int bordersToDraw = sectorCount - sectorId;

                //Draw borders, then draw sectors
                drawBorders(canvas, bordersToDraw);
                canvas.drawArc(faceRectF, arcFromDegree, handAngle, false, faceRectPaint);

                if (sectorId == sectorCount - 1 && handPosition >= blinkingSectorStart) {
                    startBlinking(canvas, sectorId);
                } else {
                    stopBlinking();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(final Canvas canvas) {
        // The text is drawn in pixels before the canvas is scaled to unit coordinates.
        drawValue(canvas);

        final float scale = getWidth();
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // After this all rectangles and strokes are fractions of the width, from 0 to 1.
        canvas.scale(scale, scale);
        drawHand(canvas);
        canvas.restore();
    }

    private void drawValue(Canvas canvas)
    {
        //split into value, metrics and extra text
        String[] valMetr = displayValue.split(" ");
        // Text longer than 4 characters is read as a number and cut to a whole one, e.g. "123,45"
        // becomes "123". Non-numeric text here throws NumberFormatException.
        if (valMetr[0].length() > 4) {
            valMetr[0] = valMetr[0].replaceAll(",", ".");
            valMetr[0] = String.valueOf((long) Double.parseDouble(valMetr[0]));
        }

        //Adjust text size
        int width = getWidth();
        int height = getHeight();
        Rect bounds = new Rect();

        float marginSide = width * 0.25f;

        // COMPLEX_UNIT_PX returns the size unchanged. The integer division gives, for a width of
        // 300: (300 - 75) / 4 = 56 px.
        float valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                (width - (int)marginSide) / 4,
                appResources.getDisplayMetrics());
        valuePaint.setTextSize(valueTextSize);
        //Legend white
        valuePaint.getTextBounds(valMetr[0], 0, valMetr[0].length(), bounds);
        // A baseline at (text height + view height) / 2 centres the value vertically.
        canvas.drawText(valMetr[0], width / 2, (bounds.height() + height) / 2 , valuePaint);

        if(valMetr.length > 1) {
            float metricsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    (width - (int) marginSide) / 9,
                    appResources.getDisplayMetrics());
            metricsPaint.setTextSize(metricsTextSize);
            //Legend grey
            metricsPaint.getTextBounds(valMetr[1], 0, valMetr[1].length(), bounds);
            float marginBottom = height * 0.25f - (bounds.height() / 5f) + (bounds.height() / 2);
            float metricsBaseLine = height - marginBottom;
            canvas.drawText(valMetr[1], width / 2, metricsBaseLine, metricsPaint);

            if (valMetr.length > 2) {
                float extraTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        (width - (int) marginSide) / 9,
                        appResources.getDisplayMetrics());
                metricsPaint.setTextSize(extraTextSize);
                //Legend grey
                metricsPaint.getTextBounds(valMetr[2], 0, valMetr[2].length(), bounds);
                float extraTextBaseLine = metricsBaseLine + bounds.height() + (height * 0.15f / 2);
                canvas.drawText(valMetr[2], width / 2, extraTextBaseLine, metricsPaint);
            }
        }
    }

    /**
     * Animator of gauge hand (animated property described in inner class)
     */
    private void animateArc() {
        // The start value is the current position, so a new target mid-animation continues from
        // where the hand is instead of jumping.
        handAnimator.setFloatValues(handPosition, handTarget);
        handAnimator.cancel();
        handAnimator.start();
    }


    /**
     * Set target value for animated hand
     * @param value Value to set to (simple)
     */
    private void setHandTarget(final float value) {
        //clamp the value to the scale bounds
        float ourVal = value < scaleMinValue ? scaleMinValue : value > scaleMaxValue ? scaleMaxValue : value;

        this.handTarget = ourVal;
        // Nothing is drawn by drawHand until the first target is set.
        this.handInitialized = true;
        animateArc();
    }

    /**
     * Overloaded simple setting for complex economizer needle data.
     * @param value
     */
    private void setHandTarget(final AvgFuelRate.EconomizerData value)
    {
        complexGauge = value;
        // complexGauge holds the caller's object, so this clamp also changes the caller's lp100km.
        complexGauge.lp100km = complexGauge.lp100km < scaleMinValue ? scaleMinValue : complexGauge.lp100km > scaleMaxValue ? scaleMaxValue : complexGauge.lp100km;
        this.handTarget = (float) complexGauge.lp100km;
        this.handInitialized = true;
        animateArc();
    }

    /**
     * Getter for scale min value
     * @return
     */
    public int getMinValue() {
        return scaleMinValue;
    }

    /**
     * Setter for scale min value
     * @param min  The minimum value of the scale
     */
    public void setMinValue(int min) {
        this.scaleMinValue = min;
        // This moves only the current position. handTarget is left as it was.
        this.handPosition = Math.max(this.handPosition, min);
        // This rebuilds paints and the animator, which resets the face colour to STANDARD_COLOR.
        reinitDrawingTools();
    }

    /**
     * Getter for scale max value
     * @return
     */
    public int getMaxValue() {
        return scaleMaxValue;
    }

    /**
     * Setter for scale max value
     * @param max  The maximum value of the scale
     */
    public void setMaxValue(int max) {
        this.scaleMaxValue = max;
        this.handPosition = Math.min(this.handPosition, max);
        reinitDrawingTools();
    }

    /**
     * Rebuilds the drawing tools with a new animator. The old one is cancelled first, and a hand
     * that was moving goes on to its target.
     */
    private void reinitDrawingTools() {
        final boolean handMoving = handAnimator.isRunning();
        handAnimator.cancel();
        initDrawingTools();
        if (handMoving) {
            animateArc();
        }
    }

    /**
     * Setter-like for display value. Assumed to work along with the animator.
     * @param value
     */
    public void setValue(float value, String targetUnits)
    {
        // This is the whole text shown in the middle. drawValue splits it on spaces into value,
        // unit and an optional extra line.
        this.displayValue = targetUnits;
        setHandTarget(value);
    }

    /**
     * Setter-like for display value. Assumed to work along with the animator.
     * @param value
     */
    public void setValue(AvgFuelRate.EconomizerData value, String targetUnits)
    {
        this.displayValue = targetUnits;
        setHandTarget(value);
    }

    /**
     * Switches current state of if it is should use separate sectors' colors or just rim one.
     * @param value
     */
    public void setColored(boolean value)
    {
        this.colored = value;
        invalidate();
    }

    /**
     * Implements possible tuning of zero value
     * @param val
     */
    public void resetCenterValue(int val) {
        // Unlike setMinValue, this neither clamps handPosition nor rebuilds drawing tools nor
        // invalidates.
        this.scaleMinValue = val;
    }
}
