/*
 * Binds trouble codes to list rows and lets each row expand to show its details. A caller fills
 * the adapter with setData and the list calls getView for each visible row. onRowClick toggles a
 * code in the shared expandedRows list and requests a redraw, so the next getView call shows or
 * hides that code's details.
 */
package pro.bradazo.carmonitor.troubles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.models.TroubleCode;

public class TroubleCodesAdapter extends ArrayAdapter<TroubleCode> {


    /**
     * Expansion is tracked by code string rather than by position, so two items with the same code
     * expand and collapse together.
     */
    private List<String> expandedRows = new LinkedList<String>();

    public TroubleCodesAdapter(Context context) {
        super(context, R.layout.workspace_dialog_troublecodes_list_row);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // A recycled row is reused when the list passes one, and a new row is inflated only when
        // convertView is null. Every field below is reset on each call because a recycled row
        // still shows the previous item.
        View rootView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rootView = inflater.inflate(R.layout.workspace_dialog_troublecodes_list_row, null);

        }

        TroubleCode troubleCode = getItem(position);

        boolean isExpanded = expandedRows.contains(troubleCode.getCode());

        TextView errorCodeText = (TextView) rootView.findViewById(R.id.workspaceTroubleCodesListRowCode);
        errorCodeText.setText(troubleCode.getCode());
        // Pending codes get a yellow background and all others a blue one.
        if (troubleCode.isPendingCode()){
            errorCodeText.setBackgroundResource(R.color.bradazoYellow);
        } else {
            errorCodeText.setBackgroundResource(R.color.bradazoGayBlue);
        }

        TextView errorCodeTitle = (TextView) rootView.findViewById(R.id.workspaceTroubleCodesListRowTitle);
        if (!troubleCode.getTitle().isEmpty()) {
            errorCodeTitle.setText(troubleCode.getTitle());
        } else {
            errorCodeTitle.setText(R.string.workspaceDialogTroubleCodesUnknownTitle);
        }
        // A collapsed row clips the title to one line, and an expanded row lets it wrap.
        errorCodeTitle.setSingleLine(!isExpanded);

        View details = rootView.findViewById(R.id.workspaceTroubleCodesListRowDetails);
        details.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        TextView errorCodeDescription = (TextView) rootView.findViewById(R.id.workspaceTroubleCodesListRowDescription);
        if (!troubleCode.getDescription().isEmpty()) {
			errorCodeDescription.setText(troubleCode.getDescription());
		} else {
            errorCodeDescription.setText(R.string.workspaceDialogTroubleCodesUnknownDescription);
        }

        return rootView;
    }

    public void setData(List<TroubleCode> troubleCodes) {
        clear();
        addAll(troubleCodes);
    }

    public void onRowClick(int position) {
        TroubleCode troubleCode = getItem(position);
        if (troubleCode != null) {

            // remove returns false when the code was not expanded, so this toggles the row: an
            // expanded row collapses, and a collapsed one is added and expands.
            if (!expandedRows.remove(troubleCode.getCode())) {

                expandedRows.add(troubleCode.getCode());

            }

            notifyDataSetChanged();
        }
    }
}
