/*
 * Builds a simple alert dialog with a title, a message and up to two buttons. The factory stores
 * every setting in the arguments Bundle, and onCreate reads them back, so they survive re-creation
 * of the fragment. A button press goes to the target fragment through onActivityResult when one is
 * set. Otherwise it goes to the host activity if that activity implements DialogClickListener.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pro.bradazo.carmonitor.ui.activities.DialogClickListener;

public class SimpleAlertDialogFragment extends DialogFragment {

    private static final String REQUEST_CODE_KEY = "REQUEST_CODE";
    private static final String TITLE_KEY = "TITLE";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String POSITIVE_BTN_KEY = "POSITIVE_BTN";
    private static final String NEGATIVE_BTN_KEY = "NEGATIVE_BTN";

    public static final String TAG = SimpleAlertDialogFragment.class.getSimpleName();

    private int requestCode;
    @NonNull
    private String title = "";
    @NonNull
    private String message = "";
    private String positiveButtonText;
    private String negativeButtonText;

    /**
     * A null button text leaves that button out, and cancellable controls whether back or an
     * outside touch can close the dialog.
     */
    public static SimpleAlertDialogFragment factory(int requestCode,
                                                    String title,
                                                    String message,
                                                    String positiveButtonText,
                                                    String negativeButtonText,
                                                    boolean cancellable) {
        // Settings go into the arguments rather than fields, because the system re-creates the
        // fragment with its no-argument constructor and keeps only the arguments.
        Bundle bundle = new Bundle();
        bundle.putInt(REQUEST_CODE_KEY, requestCode);
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(POSITIVE_BTN_KEY, positiveButtonText);
        bundle.putString(NEGATIVE_BTN_KEY, negativeButtonText);

        SimpleAlertDialogFragment simpleAlertDialogFragment = new SimpleAlertDialogFragment();
        simpleAlertDialogFragment.setArguments(bundle);
        simpleAlertDialogFragment.setCancelable(cancellable);
        return simpleAlertDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.requestCode = getArguments().getInt(REQUEST_CODE_KEY);
            // The "" defaults keep title and message non-null, as their @NonNull annotations
            // require.
            this.title = getArguments().getString(TITLE_KEY, "");
            this.message = getArguments().getString(MESSAGE_KEY, "");
            this.positiveButtonText = getArguments().getString(POSITIVE_BTN_KEY);
            this.negativeButtonText = getArguments().getString(NEGATIVE_BTN_KEY);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, (dialog, id) -> {
                if (getTargetFragment() != null) {
                    // The target fragment gets its target request code with RESULT_OK. The
                    // activity path gets this dialog's own requestCode and the button id from
                    // DialogInterface.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                } else if (getActivity() instanceof DialogClickListener) {
                    ((DialogClickListener) getActivity()).onDialogButtonClick(requestCode, id);
                }
                // The dialog is dismissed after the positive button is handled.
                dismiss();
            });
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, (dialog, id) -> {
                if (getTargetFragment() != null) {
                    // Same routing as the positive button, except the target fragment receives
                    // RESULT_CANCELED.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                } else if (getActivity() instanceof DialogClickListener) {
                    ((DialogClickListener) getActivity()).onDialogButtonClick(requestCode, id);
                }
            });
        }
        return builder.create();
    }
}
