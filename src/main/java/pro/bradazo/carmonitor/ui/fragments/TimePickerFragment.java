/*
 * Shows a time-picking dialog and sends the chosen hour and minute back to a target fragment. A
 * caller builds the fragment with factory, which stores the hour, the minute and an optional title
 * resource in the arguments. onCreateDialog reads them, uses the current time when the hour or the
 * minute is -1, and builds the dialog through getTimePickerDialog. Pressing OK sends RESULT_OK,
 * with HOUR_KEY and MINUTE_KEY extras, to the target fragment's onActivityResult, so
 * setTargetFragment must be called before the dialog is shown.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

    public static final String TAG = DialogFragment.class.getSimpleName();
    public static final String HOUR_KEY = "HOUR", MINUTE_KEY = "MINUTE", TITLE = "TITLE";

    /**
     * A title of -1 means the dialog gets no title. An hour or minute of -1 means the dialog opens
     * at the current time.
     */
    public static TimePickerFragment factory(int hour, int minute, @StringRes int title) {
        TimePickerFragment fragment = new TimePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(HOUR_KEY, hour);
        bundle.putInt(MINUTE_KEY, minute);
        bundle.putInt(TITLE, title);

        fragment.setArguments(bundle);

        return fragment;
    }

    public static TimePickerFragment factory(int hour, int minute) {
        return factory(hour, minute, -1);
    }

    /**
     * Static, so it can be used without the fragment. The listener receives the picker's values
     * only when OK is pressed; Cancel just dismisses the dialog.
     */
    public static AlertDialog getTimePickerDialog(Context context,
                                                  final TimePickerDialog.OnTimeSetListener listener,
                                                  int hour, int minute, boolean is24HFormat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HFormat);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        builder.setView(timePicker);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    if (listener != null) {
                        listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The -1 defaults remain only when there are no arguments. For example, factory(-1, 45)
        // still opens at the current hour and minute, because a -1 in either field uses the
        // current time for both.
        int hour = -1, minute = -1, title = -1;

        Bundle args = getArguments();

        if (args != null) {
            hour = args.getInt(HOUR_KEY);
            minute = args.getInt(MINUTE_KEY);
            title = args.getInt(TITLE);
        }

        if (hour == -1 || minute == -1) {
            final Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        AlertDialog dialog = getTimePickerDialog(getActivity(),
                (view, hourOfDay, minute1) -> {
                    Intent intent = new Intent();
                    intent.putExtra(HOUR_KEY, hourOfDay);
                    intent.putExtra(MINUTE_KEY, minute1);

                    // Passes along the stored request code so the target can tell this result
                    // apart from others.
                    getTargetFragment()
                            .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                },
                hour, minute, true);

        if (title != -1) {
            dialog.setTitle(title);
        }

        return dialog;
    }
}
