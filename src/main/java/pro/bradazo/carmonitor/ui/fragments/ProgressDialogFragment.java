/*
 * Hosts a non-cancelable platform ProgressDialog inside a support DialogFragment, so a
 * FragmentManager can show it, find it by tag and dismiss it. factory stores the title, message
 * and indeterminate flag in the arguments Bundle, onCreate reads them back into fields, and
 * onCreateDialog, which runs after onCreate, builds the dialog from those fields.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * ProfilesListFragment shows and looks up this dialog under this tag.
     */
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String TITLE_KEY = "TITLE";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String INDETERMINATE_KEY = "INDETERMINATE";

    private CharSequence title;
    private CharSequence message;
    private boolean indeterminate;

    public static ProgressDialogFragment factory(CharSequence title, CharSequence message, boolean indeterminate) {

        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putCharSequence(TITLE_KEY, title);
        args.putCharSequence(MESSAGE_KEY, message);
        args.putBoolean(INDETERMINATE_KEY, indeterminate);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Missing keys fall back to empty text and an indeterminate spinner.
        title = getArguments().getCharSequence(TITLE_KEY, "");
        message = getArguments().getCharSequence(MESSAGE_KEY, "");
        indeterminate = getArguments().getBoolean(INDETERMINATE_KEY, true);
        // The fragment applies its own flag to the dialog, so Back is turned off here as well.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments are title, message, indeterminate and cancelable, so the final false makes
        // the dialog itself non-cancelable as well.
        return ProgressDialog.show(getContext(),
                title,
                message,
                indeterminate,
                false);
    }
}
