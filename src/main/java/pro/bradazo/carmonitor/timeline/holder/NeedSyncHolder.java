/*
 * Binds the timeline entry asking for a sync, and turns a tap on it into a local event carrying a
 * force-upload action.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.timeline.model.TimelineNeedSync;

public class NeedSyncHolder extends BaseHeaderHolder<TimelineNeedSync> {
    public NeedSyncHolder(View root) {
        super(root);
    }

    @Override
    public void bindItem(TimelineNeedSync item) {
        super.bindItem(item);
        root.setOnClickListener(view -> Utils.emitLocalEvent(
                root.getContext(),
                "pro.bradazo.carmonitor.INTENT_ACTION.FORCE_UPLOAD"
        ));
        headerView.setText(R.string.timelineSync);
        circleView.setImageResource(R.drawable.loading);
    }
}
