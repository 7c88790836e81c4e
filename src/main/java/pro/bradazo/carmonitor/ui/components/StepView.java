/*
 * Shows one step's state as a child view in a centered layout with a step background: a spinning
 * progress bar while active, a green check when passed, and nothing when inactive or unknown.
 * setStep records the mode and clears all children before building the new view, so repeated calls
 * never stack views.
 */
package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import pro.bradazo.carmonitor.R;

public class StepView extends LinearLayout {

    public enum Step {
        UNKNOWN, INACTIVE, ACTIVE, PASSED
    }

    /**
     * Starts as INACTIVE, but no view is built until setStep runs.
     */
    private Step mMode = Step.INACTIVE;

    public StepView(final Context context) {
        super(context);
        init();
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init replaces this background right after, so step_background is what shows.
        setBackgroundResource(R.color.bradazoTransparent);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.step_background);
        setGravity(Gravity.CENTER);
    }

    public void setStep(Step step) {
        mMode = step;
        removeAllViews();

        // UNKNOWN has no case, so the layout stays empty after removeAllViews.
        switch (step) {
            case ACTIVE:
                createActiveStep();
                break;

            case INACTIVE:
                createInactiveStep();
                break;

            case PASSED:
                createPassedStep();
                break;
        }
    }

    private void createInactiveStep() {

    }

    private void createActiveStep() {
        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setBackgroundResource(R.color.bradazoTransparent);
        addView(progressBar);
    }

    public Step getStep() {
        return mMode;
    }


    private void createPassedStep() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.mipmap.ic_checked_green);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
    }
}
