/*
 * Asks for a new fuel price in a decimal text field, prefilled from the price passed to factory,
 * and sends it with RestClient.putUserInfo while a progress dialog is up. On success it clears the
 * app cache, flags the timeline for reload, closes itself and shows a toast. On failure it keeps
 * the dialog open and shows a network or generic error. The instance is retained across
 * configuration changes, and onDestroyView stops the retained dialog from being dismissed when its
 * view is torn down.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.PutUserInfo;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnterFuelDialogFragment extends DialogFragment {

    private static final String OLD_FUEL_PRICE_BUNDLE_KEY = "OLD_FUEL_PRICE";

    public static final String TAG = EnterFuelDialogFragment.class.getSimpleName();

    /**
     * The price goes into the arguments bundle, and onCreateDialog shows it as the starting text,
     * so factory(1.5) opens with "1.5".
     */
    public static EnterFuelDialogFragment factory(double oldFuelPrice) {
        Bundle args = new Bundle();
        args.putDouble(OLD_FUEL_PRICE_BUNDLE_KEY, oldFuelPrice);
        EnterFuelDialogFragment fragment = new EnterFuelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText fuelCostView = new EditText(getActivity());

        fuelCostView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // show() is called on the builder so the positive button exists for getButton below. The
        // empty lambdas only make the OK and Cancel buttons appear; Cancel keeps the default
        // close-on-click behaviour.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.configurationFuelCostChangeDialogTitle)
                .setView(fuelCostView)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                })
                .show();

        // Prevent dialog dismiss when validation fails
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the listener on the button itself, after show(), replaces the builder's handler,
        // which would close the dialog. The dialog now closes only from the success callback.
        button.setOnClickListener(view -> {
            try {
                // Empty or non-numeric text such as "" or "." makes Double.valueOf throw
                // NumberFormatException. The catch below swallows it, so the click does nothing
                // and the dialog stays open.
                final Double cost = Double.valueOf(fuelCostView.getText().toString());

                PutUserInfo body = new PutUserInfo();
                body.setFuelPrice(cost);

                // The progress dialog goes up before the request and is taken down in both
                // callbacks.
                showProgressDialog();
                RestClient.getInstance().putUserInfo(body, new Callback<Void>() {

                    @Override
                    public void success(Void aVoid, Response response) {
                        // Need to replace user info cached value
                        BradazoApp.getInstance().invalidateCache();
                        // Flags the timeline to reload so it picks up the new price on its next
                        // load.
                        TimelineDataHelper.setNeedReload(true);
                        hideProgressDialog();
                        // The state-loss variant lets the close succeed even if the response
                        // arrives after the activity saved its state.
                        dismissAllowingStateLoss();
                        // The response may arrive after the fragment detached, when getActivity()
                        // is null, so the toast is skipped then.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    R.string.configurationFuelCostChanged,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        int errorResId = R.string.configurationFuelCostNotChanged;

                        // Only NETWORK failures get the connectivity message; every other
                        // RetrofitError kind uses the generic "not changed" text.
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            errorResId = R.string.errorCheckYourInternetConnectivity;
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception ignored) {}
        });


        // Get old fuel price
        if (getArguments() != null) {
            // -1 marks "no price"; a stored price of exactly -1 is treated the same and leaves the
            // field empty.
            double oldFuelPrice = getArguments().getDouble(OLD_FUEL_PRICE_BUNDLE_KEY, -1);
            if (oldFuelPrice != -1) {
                // Concatenation uses Double.toString, so 45 shows as "45.0". The cursor goes to
                // the end, and a later refocus selects all the text for quick replacement.
                fuelCostView.setText(oldFuelPrice + "");
                fuelCostView.setSelection(fuelCostView.getText().length());
                fuelCostView.setSelectAllOnFocus(true);
            }
        }

        fuelCostView.requestFocus();

        // Asks for the soft keyboard to open with the dialog so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    private void showProgressDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The tag lookup stops repeated OK taps from stacking several progress dialogs while a
        // request is pending.
        if (fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) == null) {
            Context ctx = getContext();
            ProgressDialogFragment.factory(ctx.getString(R.string.bradazo),
                    ctx.getString(R.string.working),
                    true)
                    .show(fragmentManager, ProgressDialogFragment.TAG);
        }
    }

    private void hideProgressDialog() {
        // Does nothing if the fragment has detached or no progress dialog with that tag is
        // showing.
        if (getActivity() != null) {
            ProgressDialogFragment progressDialog =
                    (ProgressDialogFragment) getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // A retained DialogFragment's dialog would otherwise be dismissed when its view is
        // destroyed on rotation. Clearing the dismiss message keeps the dialog alive for the
        // recreated view.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
