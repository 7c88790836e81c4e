/*
 * Shows a dialog listing strings for one panel cell and acts on the tapped row. It either edits
 * the shared PanelConfiguration and has the host WorkspaceActivity replace and redraw the current
 * panel, or hands the pick to a WorkspaceActivity callback. The constructor used sets the mode:
 * the first takes ready titles plus a type and an indicator id, and the second takes a
 * title-to-indicator map whose keys become the rows. The dialog closes after each tap it handles
 * and whenever it stops.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.ui.activities.WorkspaceActivity;
import pro.bradazo.carmonitor.ui.visualizators.CellVisualizator;

@SuppressLint("ValidFragment")
public class AvailableIndicatorsFragment extends DialogFragment {

    /**
     * Values for the type argument of the first constructor; they decide how the click handler
     * reads a row position.
     */
    public static final int ACTION = 3;
    public static final int INDICATOR_VIEW = 4;

    private int cellPos;

    private PanelConfiguration panelConfiguration;

    /**
     * Markers stored in constructorType by each constructor, used to pick the branch in the click
     * handler.
     */
    private final int FIRST_CONSTRUCTOR = 1;
    private final int SECOND_CONSTRUCTOR = 2;

    /**
     * Only the first constructor sets this; the second leaves it at -1 and never reads it.
     */
    private int indicatorId = -1;

    private int constructorType = -1;

    private TextView titleText;

    private String[] titles;
    private Context context;
    /**
     * Read only in the first-constructor branch; the second constructor leaves it at 0, which
     * matches neither ACTION nor INDICATOR_VIEW.
     */
    private int type;
    /**
     * A string resource id, later passed to TextView.setText(int).
     */
    private int headerTextId;

    // for action or indicator view dialog
    public AvailableIndicatorsFragment(Context context, String[] titles, int cellPos, PanelConfiguration panelConfiguration, int indicatorId, int type, int headerTextId) {
        this.context = context;
        this.indicatorId = indicatorId;
        this.cellPos = cellPos;
        this.panelConfiguration = panelConfiguration;
        this.titles = titles;
        this.indicatorId = indicatorId;
        this.type = type;
        this.headerTextId = headerTextId;
        constructorType = FIRST_CONSTRUCTOR;
    }

    /**
     * Set only by the second constructor; maps a tapped title back to its indicator.
     */
    private HashMap<String, AbstractIndicator<?>> items;

    // for indicator dialog
    public AvailableIndicatorsFragment(Context context, HashMap<String, AbstractIndicator<?>> items, int cellPos, PanelConfiguration panelConfiguration, int headerTextId) {
        this.context = context;
        this.items = items;
        this.cellPos = cellPos;
        this.panelConfiguration = panelConfiguration;
        // Row order follows the HashMap's key iteration, so it is not fixed, but the click handler
        // looks items up by title rather than by position.
        this.titles = items.keySet().toArray(new String[items.size()]);
        this.headerTextId = headerTextId;
        constructorType = SECOND_CONSTRUCTOR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set in onCreate, before the dialog itself is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BradazoTheme_Dialog_Trobles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return generateView(inflater, container);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private View generateView(LayoutInflater inflater, ViewGroup container) {
        // getDialog() is null when the fragment is not shown as a dialog, so the window tweaks are
        // skipped then; requestFeature must run before the dialog's content is set, which is why
        // it happens here.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View root = inflater.inflate(R.layout.available_indicators_list, container, false);
        root.setBackgroundResource(R.color.bradazoTransparent);
        root.findViewById(R.id.workspaceDialogHeaderLayout).setBackgroundResource(R.color.bradazoDialogTitleBlue);
        titleText = (TextView) root.findViewById(R.id.workspaceDialogHeaderCaption);
        titleText.setText(headerTextId);
        root.findViewById(R.id.workspaceDialogHeaderAdd).setVisibility(View.GONE);
        root.findViewById(R.id.workspaceDialogHeaderReload).setVisibility(View.GONE);
        ListView indicatorsListView = (ListView) root.findViewById(R.id.workspaceDialogAvailableIndicatorsList);
        // Row position equals the index into titles, which the click handler relies on.
        indicatorsListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        indicatorsListView.setOnItemClickListener(indicatorClickListener);
        return root;
    }

    // действие выбора индикатора в списке
    private AdapterView.OnItemClickListener indicatorClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long arg3) {
            // The host activity must be a WorkspaceActivity, or this cast throws
            // ClassCastException.
            WorkspaceActivity wa = (WorkspaceActivity) (WorkspaceActivity) getActivity();

            switch (constructorType) {
                case FIRST_CONSTRUCTOR:
                    if (type == INDICATOR_VIEW) {
                        CellVisualizator cellVisualizator = null;
                        // Row 0 means GAUGE and row 1 means NUMERIC, so the titles must come in
                        // that order; any other position leaves the visualizator null and it is
                        // stored as is.
                        switch(pos) {
                            case 0:
                                cellVisualizator = CellVisualizator.GAUGE;
                                break;
                            case 1:
                                cellVisualizator = CellVisualizator.NUMERIC;
                                break;
                        }
                        // The cell is changed in the shared configuration first, then the panel at
                        // the current page is replaced and the workspace redrawn so the change
                        // shows.
                        panelConfiguration.setCell(cellPos, new PanelConfiguration.PanelCell(indicatorId, cellVisualizator));
                        wa.getWorkspaceAdapter().replacePanel(wa.getWorkspace().getCurrentItem(), panelConfiguration);
                        wa.getWorkspace().invalidate();
                    } else if (type == AvailableIndicatorsFragment.ACTION) {

                        // ACTION rows: 0 clears the cell, 1 passes the cell to
                        // onActionChooseResult, and 2 opens the cell's indicator.
                        switch (pos) {
                            case 0: {
                                panelConfiguration.setCell(cellPos, null);
                                wa.getWorkspaceAdapter().replacePanel(wa.getWorkspace().getCurrentItem(), panelConfiguration);
                                wa.getWorkspace().invalidate();
                                break;
                            }
                            case 1: {
                                wa.onActionChooseResult(cellPos, panelConfiguration);
                                break;
                            }
                            case 2: {
                                // перейти к выбранному
                                PanelConfiguration.PanelCell panelCell = panelConfiguration.getPanelCell(cellPos);
                                // если в ячейке установлен индикатор
                                if (panelCell != null && panelCell.getIndicatorId() != 0) {
                                    //перейти к данному индикатору
                                    wa.onIndicatorChooseResult(panelCell.getIndicatorId(), cellPos, panelConfiguration);
                                }
                                break;
                            }
                        }
                    }

                    // Reached for every row and type, so the dialog closes even when a tap changes
                    // nothing.
                    dismiss();
                    break;
                case SECOND_CONSTRUCTOR:
                    // возвращаем результат выбора
                    String title = (String) av.getItemAtPosition(pos);
                    wa.onIndicatorChooseResult(items.get(title).getId(), cellPos, panelConfiguration);
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Back still cancels the dialog, but a touch outside it does not.
        setCancelable(true);

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closing on stop keeps the dialog from outliving its screen; the state-loss variant is
        // used because onStop can run after state is saved, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

}
