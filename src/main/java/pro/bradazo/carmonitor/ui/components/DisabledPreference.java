/*
 * A plain preference that grays its title while disabled and stops the row from taking clicks or
 * focus. Each bind sets the row flags and title color from isEnabled, and setEnabled recolors the
 * kept title view right away. The clickable and focusable flags change only at bind time.
 */
package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DisabledPreference extends Preference {

    /**
     * Null until the first bind, so setEnabled skips recoloring before then.
     */
    private TextView titleView;

    public DisabledPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisabledPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisabledPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Clickability and focus are only turned off here, never turned back on by this class.
        if (!isEnabled()) {
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
        }

        titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setTextColor(getColorByEnabled(isEnabled()));
    }

    /**
     * Enabled resolves the theme's textColor attribute; disabled uses the framework darker gray.
     */
    private int getColorByEnabled(boolean enabled) {
        final int color;
        if (enabled) {
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.textColor, value, true);
            color = value.data;
        } else {
            color = getContext().getResources().getColor(android.R.color.darker_gray);
        }
        return color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (titleView != null) {
            titleView.setTextColor(getColorByEnabled(enabled));
        }
    }
}
