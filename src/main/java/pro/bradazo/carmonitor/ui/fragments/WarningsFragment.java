/*
 * Shows a dialog listing the current warnings: a high-temperature row and a low-voltage row, each
 * added only when its flag was set. The flags are read from StatusManager when the fragment object
 * is constructed. In onCreateView they become rows of an ArrayAdapter whose ListView shows a text
 * view when the list has no rows. A DataSetObserver picks that text from the saved device config
 * and the live connection state. It is called once directly in onCreateView, then registered in
 * onStart and unregistered in onStop.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.ui.StatusManager;

public class WarningsFragment extends DialogFragment {

    private TextView                mNoErrorsContainer;
    private ListView                mListView;
    private boolean isCriticalTemperature;
    private boolean isCriticalVoltage;
    /**
     * Only the empty-list text changes here, and non-empty lists are left alone. The
     * connection-state check runs last, so it overrides the device-based text when it matches.
     */
    private DataSetObserver mListDataObserver = new DataSetObserver() {
        @Override public void onChanged() {
            updateUI();
        }

        @Override public void onInvalidated() {
            updateUI();
        }

        private void updateUI() {
            // Uses mListView, which is assigned in onCreateView, so this must not run before the
            // view exists.
            if (mListView.getAdapter().isEmpty()) {
                if (BradazoApp.getConfig().hasCurrentDevice())
                    mNoErrorsContainer.setText(R.string.workspaceDialogWarningsNoWarnings);
                else
                    mNoErrorsContainer.setText(R.string.workspaceDialogWarningsNoLastConnetion);

                // connection state 4: data exchange with the device is running
                if (State.getInstance(getContext()).getConnectionState() == 4) mNoErrorsContainer.setText(R.string.workspaceDialogWarningsOk);
            }
        }
    };

    /**
     * The flags are copied once, here, so a later change in StatusManager shows up only in a newly
     * constructed fragment.
     */
    public WarningsFragment(){
        StatusManager statusManager = StatusManager.getInstance();
        this.isCriticalTemperature = statusManager.isCriticalTemperature();
        this.isCriticalVoltage = statusManager.isCriticalVoltage();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BradazoTheme_Dialog_Trobles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is added as a plain embedded fragment rather than
        // shown as a dialog, so the window tweaks are skipped then.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.workspace_dialog_troublecodes, container, false);
        view.findViewById(R.id.workspaceDialogTroubleCodesBackground).setBackgroundResource(R.color.bradazoTransparent);
        view.findViewById(R.id.workspaceDialogHeaderLayout).setBackgroundResource(R.color.bradazoDialogTitleBlue);
        view.findViewById(R.id.workspaceDialogTroubleCodesBody).setBackgroundResource(R.color.bradazoDialogBody);

        TextView caption = (TextView) view.findViewById(R.id.workspaceDialogHeaderCaption);
        caption.setText(R.string.workspaceDialogWarningsHeader);

        mListView = (ListView) view.findViewById(R.id.workspaceDialogTroubleCodesList);
        mNoErrorsContainer = (TextView) view.findViewById(R.id.workspaceDialogTroubleCodesCleanTextView);
        // The ListView switches to this text view by itself whenever the adapter reports no rows.
        mListView.setEmptyView(mNoErrorsContainer);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), R.layout.warnings_list_row);
        mListView.setAdapter(adapter);
        if (isCriticalTemperature) {
            adapter.add(getString(R.string.menuWorkspaceShareAttentionHighTemp));
        }
        if(isCriticalVoltage){
            adapter.add(getString(R.string.menuWorkspaceShareAttentionLowVoltage));
        }

        // Called by hand because the observer is not registered until onStart. Example: both flags
        // false leaves the adapter empty, and this call sets the empty-view text at once.
        mListDataObserver.onChanged();

        view.findViewById(R.id.workspaceDialogHeaderAdd).setVisibility(View.GONE);
        view.findViewById(R.id.workspaceDialogHeaderReload).setVisibility(View.GONE);
        view.findViewById(R.id.workspaceDialogTroubleCodesClearButton).setVisibility(View.GONE);

        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so the observer reacts to adapter
        // changes only while the fragment is started.
        if (mListView.getAdapter() != null) mListView.getAdapter().registerDataSetObserver(mListDataObserver);
    }

    @Override public void onStop() {
        super.onStop();
        if (mListView.getAdapter() != null) mListView.getAdapter().unregisterDataSetObserver(mListDataObserver);
    }
}
