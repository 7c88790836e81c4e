/*
 * Shows a row with a car icon, a "connecting" header and an animated points image.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineConnecting;

public class ConnectingHolder extends BaseHeaderHolder<TimelineConnecting> {
	private ImageView pointsView;

	public ConnectingHolder(View root) {
		super(root);
		pointsView = (ImageView) root.findViewById(R.id.points);
	}

	@Override
	public void bindItem(TimelineConnecting item) {
		super.bindItem(item);
		headerView.setText(R.string.timelineConnecting);

		circleView.setImageResource(R.drawable.car);
		pointsView.setBackgroundResource(R.drawable.points);
		// The cast requires the points drawable to be an AnimationDrawable; the animation is
		// started again on every bind.
		AnimationDrawable anim = (AnimationDrawable) pointsView.getBackground();
		anim.start();
	}
}
