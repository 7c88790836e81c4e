/*
 * Holds the text, input field and two buttons of a banner row.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineBanner;

public class BannerViewHolder extends BaseRowHolder<TimelineBanner> {

	public final TextView textView;
	public final EditText editText;
	public final Button leftButton;
	public final Button rightButton;

	public BannerViewHolder(View root) {
		super(root);
		textView = (TextView) root.findViewById(R.id.banner_text);
		editText = (EditText) root.findViewById(R.id.banner_edit_text);
		leftButton = (Button) root.findViewById(R.id.banner_left_button);
		rightButton = (Button) root.findViewById(R.id.banner_right_button);
	}

	@Override
	public void bindItem(TimelineBanner item) {
		// Skips the base bindItem, so time text and background are not reset here. The banner item
		// fills these views itself.
		item.onBind(this);
	}
}
