/*
 * Adds the event header text and the right stripe to the shared row views, for rows that show a
 * header.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineRow;

abstract public class BaseHeaderHolder<T extends TimelineRow> extends BaseRowHolder<T> {
	protected View rightStripeView;
	protected TextView headerView;

	public BaseHeaderHolder(View root) {
		super(root);
		// Runs after the base constructor has set root, which findViewById here relies on.
		initViews();
	}

	private void initViews() {
		headerView = (TextView) root.findViewById(R.id.timelineEventHeader);
		rightStripeView = root.findViewById(R.id.timelineRightStripe);
	}

}
