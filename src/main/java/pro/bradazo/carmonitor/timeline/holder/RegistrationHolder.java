/*
 * Binds the registration entry as a header row: it hides the bottom stripe and the time, shows the
 * event description as the header and sets the welcome icon.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;

public class RegistrationHolder extends BaseHeaderHolder<TimelineRegistration> {

    private View bottomStripe;

    public RegistrationHolder(View root) {
        super(root);
        bottomStripe = root.findViewById(R.id.timelineBottomStripe);
    }

    @Override
    public void bindItem(TimelineRegistration item) {
        super.bindItem(item);

        bottomStripe.setVisibility(View.GONE);
        // INVISIBLE keeps the time's space in the layout, unlike GONE used for the stripe.
        timeView.setVisibility(View.INVISIBLE);
        headerView.setText(item.getEventDescription());

        circleView.setImageResource(R.drawable.welcome);
    }
}
