/*
 * Base RecyclerView holder for timeline rows. It looks up the circle and time views once, and on
 * each bind sets the time text and restores the default background.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineRow;

abstract public class BaseRowHolder<T extends TimelineRow> extends RecyclerView.ViewHolder {
	protected View root;
	protected ImageView circleView;
	protected TextView timeView;

	public BaseRowHolder(View root) {
		super(root);
		this.root = root;
		circleView = (ImageView) root.findViewById(R.id.timelineCircle);
		timeView = (TextView) root.findViewById(R.id.timelineTime);
	}

	public void bindItem(T item) {
		// Some row layouts have no time view, so findViewById returned null for them.
		if (timeView != null)
			timeView.setText(item.getEventTimeAsString());
		// Reset on every bind because a recycled view may still carry another row's background.
		root.setBackgroundColor(root.getContext().getResources().getColor(R.color.bradazoBackground));
	}
}
