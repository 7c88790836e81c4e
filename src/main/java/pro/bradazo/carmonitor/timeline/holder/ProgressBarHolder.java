/*
 * Binds progress bar rows using only the behaviour inherited from BaseRowHolder.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;

import pro.bradazo.carmonitor.timeline.model.TimelineProgressBar;

public class ProgressBarHolder extends BaseRowHolder<TimelineProgressBar> {
    public ProgressBarHolder(View root) {
        super(root);
    }
}
