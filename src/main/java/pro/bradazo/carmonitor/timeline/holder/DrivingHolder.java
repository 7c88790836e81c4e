/*
 * Shows a row with a car icon, a "driving" header and an animated points image.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineDriving;

public class DrivingHolder extends BaseHeaderHolder<TimelineDriving> {
	private ImageView pointsView;

	public DrivingHolder(View root) {
		super(root);
		pointsView = (ImageView) root.findViewById(R.id.points);
	}

	@Override
	public void bindItem(TimelineDriving item) {
		super.bindItem(item);
		headerView.setText(R.string.timelineDriving);

		circleView.setImageResource(R.drawable.car);
		pointsView.setBackgroundResource(R.drawable.points);
		AnimationDrawable anim = (AnimationDrawable) pointsView.getBackground();
		// The animation is restarted each time the row is bound.
		anim.start();
	}
}
