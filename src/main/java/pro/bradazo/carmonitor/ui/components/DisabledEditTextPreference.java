/*
 * An edit-text preference whose title turns gray while disabled and takes the theme's text color
 * while enabled. Each bind keeps the title view and colors it from the current enabled state.
 * setEnabled recolors that same view at once, so a change made after binding shows without a
 * rebind.
 */
package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DisabledEditTextPreference extends EditTextPreference {

    /**
     * Null until the first bind, which is why setEnabled checks it before recoloring.
     */
    private TextView titleView;

    public DisabledEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisabledEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisabledEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setTextColor(getColorByEnabled(isEnabled()));
    }

    /**
     * Enabled resolves the current theme's textColor attribute through a TypedValue; disabled uses
     * the framework darker gray.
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
