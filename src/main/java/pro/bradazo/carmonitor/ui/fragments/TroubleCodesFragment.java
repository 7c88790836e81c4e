/*
 * Shows the car's stored and pending fault codes in a dialog and resolves them through a network
 * loader when a connection is available. On start and on reload, getECUFaults reads the last codes
 * held by FaultCodesIndicator and FaultCodesPendingIndicator. Online, it restarts the loader with
 * those codes; offline, it lists the raw codes directly. onCreateLoader starts a spinning reload
 * icon, and onLoadFinished fills the adapter and stops the spin. The clear button wipes the codes
 * from the trip holder, the indicators and the list. The help button opens a message dialog
 * prefilled with the codes, and its result returns through onActivityResult.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.TroublesResult;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.models.TroubleCode;
import pro.bradazo.carmonitor.troubles.TroubleCodesAdapter;
import pro.bradazo.carmonitor.troubles.TroubleCodesLoader;

public class TroubleCodesFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Response<TroublesResult>> {

    public static final String TAG = TroubleCodesFragment.class.getSimpleName();

    /**
     * Bundle keys that carry the two code lists from getECUFaults to onCreateLoader.
     */
    private final String STANDARD_FAULTS_KEY = "STANDARD_FAULTS";
    private final String PENDING_FAULTS_KEY = "PENDING_FAULTS";

    /**
     * Request code for the help dialog. onActivityResult matches on it to record a sent request.
     */
    private static final int HELP_SEND_REQUEST_CODE = 1;

    private TroubleCodesAdapter mTroubleCodesAdapter;
    private TextView mNoErrorsContainer;
    private View mClearFaultCodes;
    private ImageView mReloadButton;
    private View mExpertHelpButton;

    public TroubleCodesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Constants.TAG, TAG + ":onCreate()");
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BradazoTheme_Dialog_Trobles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Constants.TAG, TAG + ":onCreateView()");
        // getDialog is null when the fragment is embedded rather than shown as a dialog. When it
        // is shown as a dialog, the window's own title and background are removed so only the
        // inflated layout's colours show.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = inflater.inflate(R.layout.workspace_dialog_troublecodes, container, false);
        view.findViewById(R.id.workspaceDialogTroubleCodesBackground).setBackgroundResource(R.color.bradazoTransparent);
        view.findViewById(R.id.workspaceDialogHeaderLayout).setBackgroundResource(R.color.bradazoDialogTitleBlue);
        view.findViewById(R.id.workspaceDialogTroubleCodesBody).setBackgroundResource(R.color.bradazoDialogBody);
        ((TextView)view.findViewById(R.id.workspaceDialogHeaderCaption)).setText(R.string.workspaceDialogTroubleCodesHeader);

        ListView mListView = view.findViewById(R.id.workspaceDialogTroubleCodesList);
        mNoErrorsContainer = view.findViewById(R.id.workspaceDialogTroubleCodesCleanTextView);

        mTroubleCodesAdapter = new TroubleCodesAdapter(view.getContext());

        // The empty view holds the status text that updateUI chooses when there are no codes.
        mListView.setEmptyView(mNoErrorsContainer);
        mListView.setAdapter(mTroubleCodesAdapter);
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            mTroubleCodesAdapter.onRowClick(position);
        });

        View mAddData = view.findViewById(R.id.workspaceDialogHeaderAdd);
        // The header's add button is not used by this dialog.
        mAddData.setVisibility(View.GONE);

        mReloadButton = view.findViewById(R.id.workspaceDialogHeaderReload);
        mReloadButton.setOnClickListener(v -> {
            getECUFaults();
        });
        mClearFaultCodes = view.findViewById(R.id.workspaceDialogTroubleCodesClearButton);
        mClearFaultCodes.setOnClickListener(v -> {
            clearECUFaults();
        });

        mExpertHelpButton = view.findViewById(R.id.workspaceDialogTroubleCodesHelpButton);
        mExpertHelpButton.setOnClickListener(v -> showHelpDialog());
        // Hidden until updateUI finds at least one code to send.
        mExpertHelpButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(Constants.TAG, TAG + ":onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Codes are loaded only once the activity exists, because onCreateLoader takes its
        // application context from getActivity().
        getECUFaults();
    }

    @Override
    public Loader<Response<TroublesResult>> onCreateLoader(int id, Bundle args) {
        Log.d(Constants.TAG, TAG + ":onCreateLoader()");
        Loader<Response<TroublesResult>> loader = null;

        // Only the trouble-codes id is handled; any other id returns a null loader. args is read
        // without a null check, and getECUFaults passes a bundle on every restart.
        switch (id) {
            case R.id.trouble_codes_loader:
                // The reload button stays disabled and spinning until onLoadFinished or
                // clearECUFaults resets it, so it cannot start overlapping loads.
                mReloadButton.setEnabled(false);
                // One full turn about the icon's centre every 700 ms, at constant speed, repeated
                // indefinitely.
                RotateAnimation animation = new RotateAnimation(0F, 360F,
                        Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(700);
                mReloadButton.startAnimation(animation);

                ArrayList<String> standardFaults = args.getStringArrayList(STANDARD_FAULTS_KEY);
                ArrayList<String> pendingFaults = args.getStringArrayList(PENDING_FAULTS_KEY);
                loader = new TroubleCodesLoader(getActivity().getApplicationContext(), standardFaults, pendingFaults);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Response<TroublesResult>> loader, Response<TroublesResult> data) {
        Log.d(Constants.TAG, TAG + ":onLoadFinished()");
        // data is dereferenced directly, so the loader must deliver a Response even when the
        // request fails.
        TroublesResult result = data.getTypedAnswer();
        // On failure or a null result the adapter keeps its previous rows, or lists the raw codes
        // when it has none. The UI and spinner are still reset below.
        if (result != null && data.getRequestResult() == RequestResult.SUCCESS) {
            // On success, the server's list replaces whatever rows were shown before.
            mTroubleCodesAdapter.setData(result.getTroubleCodes());
        } else if (mTroubleCodesAdapter.isEmpty()) {
            mTroubleCodesAdapter.setData(toTroubleCodes(FaultCodesIndicator.getLastFaults(),
                    FaultCodesPendingIndicator.getLastFaults()));
        }

        updateUI();

        // Runs after both outcomes, so a failed load still unlocks the button and stops the spin.
        mReloadButton.setEnabled(true);
        Animation animation = mReloadButton.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<TroublesResult>> loader) {
        Log.d(Constants.TAG, TAG + ":onLoaderReset()");
        // Called when the loader is reset, for example after clearECUFaults destroys it, so the
        // list drops the data that came from it.
        mTroubleCodesAdapter.clear();
    }

    private void getECUFaults() {
        List<String> currentStandardFaults = FaultCodesIndicator.getLastFaults();
        List<String> currentPendingFaults = FaultCodesPendingIndicator.getLastFaults();

        Bundle faults = new Bundle();
        // putStringArrayList takes an ArrayList, so the lists are copied
        faults.putStringArrayList(STANDARD_FAULTS_KEY, new ArrayList<>(currentStandardFaults));
        faults.putStringArrayList(PENDING_FAULTS_KEY, new ArrayList<>(currentPendingFaults));

        // Without a network the lookup is skipped: the raw code strings are listed with only their
        // pending flag, and updateUI runs at once instead of after a load.
        if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
            getLoaderManager().restartLoader(R.id.trouble_codes_loader, faults, this);
        } else {
            mTroubleCodesAdapter.setData(toTroubleCodes(currentStandardFaults, currentPendingFaults));
            updateUI();
        }
    }

    /**
     * Standard codes come first with pending=false, then pending codes with pending=true.
     */
    private static List<TroubleCode> toTroubleCodes(List<String> standardFaults, List<String> pendingFaults) {
        // Example: standard [A, B] and pending [C] give A(false), B(false), C(true), in that
        // order.
        List<TroubleCode> troubleCodes = new ArrayList<>();
        for (String code : standardFaults) {
            troubleCodes.add(new TroubleCode(code, false));
        }
        for (String code : pendingFaults) {
            troubleCodes.add(new TroubleCode(code, true));
        }
        return troubleCodes;
    }

    private void clearECUFaults() {
        // The loader is destroyed first so a load still in flight cannot refill the list after it
        // is cleared. Because onLoadFinished then will not run, the reload button is unlocked and
        // its spin is stopped here.
        getLoaderManager().destroyLoader(R.id.trouble_codes_loader);
        mReloadButton.setEnabled(true);
        mReloadButton.clearAnimation();
        // The codes are cleared in the trip record, the indicator holder and the cached last-fault
        // lists. Later reloads and help messages therefore start from empty lists.
        TripHolder.getInstance(BradazoApp.getInstance()).updateDTCs(Collections.emptyList());
        TripHolder.getInstance(BradazoApp.getInstance()).updatePendingDTCs(Collections.emptyList());
        BradazoApp.getInstance().getIndicatorsHolder().clearFaultCodes();
        mTroubleCodesAdapter.clear();
        FaultCodesIndicator.updateLastFaults(new ArrayList<>());
        FaultCodesPendingIndicator.updateLastFaults(new ArrayList<>());
        updateUI();
    }

    private void showHelpDialog() {
        // Stored and pending codes go into separate blocks, one code per line, with a blank line
        // between the blocks.
        String message = TextUtils.join("\n", FaultCodesIndicator.getLastFaults());
        String pendingMessage = TextUtils.join("\n", FaultCodesPendingIndicator.getLastFaults());
        WriteMessageDialogFragment fragment = new WriteMessageDialogFragment.Builder()
                .setSubject("Консультация диагноста")
                .setExtraMessage(message + "\n\n" + pendingMessage)
                .setMessageHint(getString(R.string.troublesHelpMessageHint))
                .setToastMessage(getString(R.string.troublesWereSentMessage))
                .setButtonText(getString(R.string.troublesHelpButton))
                .setTitle(getString(R.string.troublesHelpTitle))
                .build();
        // Targets this fragment so the send result is routed to onActivityResult with
        // HELP_SEND_REQUEST_CODE.
        fragment.setTargetFragment(this, HELP_SEND_REQUEST_CODE);
        fragment.show(getFragmentManager(), WriteMessageDialogFragment.TAG);
        AnalyticsSender.troublesHelpOpened();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case HELP_SEND_REQUEST_CODE:
                // Only a confirmed send is recorded; any other result code is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    AnalyticsSender.troublesHelpSent();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateUI() {
        // With no codes, the clear, reload and help buttons are all hidden, so no reload can be
        // started from an empty list.
        final int VISIBILITY = mTroubleCodesAdapter.isEmpty() ? View.GONE : View.VISIBLE;
        mClearFaultCodes.setVisibility(VISIBILITY);
        mReloadButton.setVisibility(VISIBILITY);
        mExpertHelpButton.setVisibility(VISIBILITY);

        if (mTroubleCodesAdapter.isEmpty()) {
            // The empty-list text depends on state. Connection state 4 shows the all-clear
            // message. Otherwise, a configured current device shows the no-troubles message, and
            // with no device the first-connection prompt is shown.
            if (State.getInstance(getContext()).getConnectionState() == 4) {
                mNoErrorsContainer.setText(R.string.troubleCodesEverythingOk);
            } else if (BradazoApp.getConfig().hasCurrentDevice()) {
                mNoErrorsContainer.setText(R.string.troubleCodesNoTroblesFound);
            } else {
                mNoErrorsContainer.setText(R.string.troubleCodesNoFirstConnection);
            }
        } else {
            // Reported on every update that shows codes, including each reload.
            AnalyticsSender.troublesShown();
        }
    }
}
