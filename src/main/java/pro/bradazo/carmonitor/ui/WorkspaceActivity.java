/*
 * Abstract base for screens that show panels in a ViewPager. A WorkspacePagerAdapter supplies the
 * panels as rows of cells. A circle indicator tracks the pages and forwards page changes to
 * onPageChanged, which subclasses implement along with refreshWorkspace. A shutter overlay can
 * cover the workspace with a message and an optional button. It is visible right after onCreate,
 * and every view field is assigned there, so the other methods need onCreate to have run. Dialogs
 * let the user pick a cell action, a visualizer type or an indicator, each handled by a listener
 * that gets the row and panel index.
 */
package pro.bradazo.carmonitor.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.workspace.Cell;
import pro.bradazo.carmonitor.workspace.Row;
import pro.bradazo.carmonitor.visualizers.Visualizer;

public abstract class WorkspaceActivity extends BaseActivity {
	private ViewPager pager;
	private WorkspacePagerAdapter pagerAdapter;
    CirclePageIndicator panelIndicator;
	
	private ViewGroup shutter;
	private Button shutterButton;
	private TextView shutterText;
	
	/**
	 * showShutterMessage hides the button, so the button is shown again only after that call.
	 */
	protected void showShutter(int msgResId, int buttonResId, View.OnClickListener buttonClickListener) {
		showShutterMessage(msgResId);
		
		shutterButton.setVisibility(View.VISIBLE);
		shutterButton.setText(buttonResId);
		shutterButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * Every non-null row and every assigned cell is scanned, so one value can reach several
	 * widgets showing the same parameter. An unsupported parameter delivers null. Once nulled, the
	 * value stays null for later matching cells, which share the same parameter anyway.
	 */
	public void setCellValue(int parameterId, Object value) {
    	for (Row row : (List<Row>) getPagerAdapter().getRows()) {
    		if (row == null) {
    			continue;
    		}
    		
			for (Cell cell : (List<Cell>) row.getCells()) {
				if (cell == null || !cell.isAssigned()) {
					continue;
				}
    			
    			if (cell.getWidget().getParameter().getId() == parameterId) {
    				
    				if (!cell.getWidget().getParameter().isSupported()) {
    					// parameter 1094 keeps its value even when unsupported
    					if (cell.getWidget().getParameter().getId() != 1094) {

    						value = null;
    					}
    					
    				}
    				
    				cell.getWidget().setValue(value);    				
    			}
    		} 
    		
    	}
    	
	}

	/**
	 * The listener receives the row and panel index, so the chosen action can act on the right
	 * cell row.
	 */
	protected void showCellActions(int panelIndex, final Row row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.workspaceChooseCellAction).
			setItems(R.array.workspaceChooseCellActions, 
			new CellActionListener(this, row, panelIndex)).	
			create().
			show();	
		
	}
	
	/**
	 * The cell index is passed on as well, so the chosen visualizer type is applied to that single
	 * cell.
	 */
	protected void showVisualizerTypes(int panelIndex, final Row row, int cellIndex) {
		final WorkspaceActivity act = this;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.workspaceChooseVisualizatorType).
			setItems(R.array.workspaceChooseVisualizatorTypes, 
			new VisualizerTypeListener(act, row, panelIndex, cellIndex)).	
			create().
			show();		
		
	}
	
	protected void setShutterVisible(boolean visible) {
		shutter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	protected abstract void onPageChanged(int position);
	
	/**
	 * Only selectable visualizers are offered. Each title gets its units in brackets, for example
	 * "Speed" with units "km/h" becomes "Speed [km/h]". Empty units leave the title bare. When two
	 * titles are equal, the later visualizer replaces the earlier one in the map, so only one
	 * entry appears.
	 */
	protected void showIndicatorChooser(int panelIndex, final Row row) {
		final WorkspaceActivity act = this;
		
		List<Visualizer> allCommonVisualizers =  new ArrayList<Visualizer>(getCore().getVisualizers());
		
		Map<String, Visualizer> indicators = new HashMap<String, Visualizer>();
		
		for (int i = 0; i < allCommonVisualizers.size(); i++){
			Visualizer visualizer = allCommonVisualizers.get(i);
			
			if (visualizer.isSelectable()) {
				String visualizerTitle = getString(visualizer.getTitleResId());
				if (!visualizer.getUnits().equals("")) {
					visualizerTitle += " [" + visualizer.getUnits() + "]";
				}
				
				indicators.put(visualizerTitle, visualizer);
			}
		}
		
		// The list order follows HashMap key iteration, not visualizer order. The listener gets
		// this same array, so a clicked index maps back to a title and then to its visualizer.
		final String[] indicatorTitles = (String[])indicators.keySet().toArray(new String[indicators.size()]);
		final Map<String, Visualizer> visualizerMap = indicators;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act); 
		builder.setTitle(R.string.workspaceChooseIndicator).
			setItems(indicatorTitles, 
					new IndicatorListener(act, visualizerMap, indicatorTitles, panelIndex, row)).	
			create().
			show();		
		

		
	}	


	protected void showShutterMessage(int resId) {
		shutterText.setText(resId);
		shutterButton.setVisibility(View.GONE);
		
		setShutterVisible(true);
	}

	protected abstract void refreshWorkspace();



	public WorkspacePagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public final ViewPager getPager() {
		return pager;
	}	

	protected void hideShutter() {
		setShutterVisible(false);
	}

	protected ViewGroup getShutter() {
		return shutter;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		
		finish();	
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workspace);
        
        pager = (ViewPager)findViewById(R.id.workspace);
        
        // Pages come from the support fragment manager, so the adapter's panels are
        // support-library fragments.
        pagerAdapter = new WorkspacePagerAdapter(this, this.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        
        
        panelIndicator = (CirclePageIndicator)findViewById(R.id.workspacePanelIndicator);
        panelIndicator.setViewPager(pager);
        // The page-change listener is set on the indicator and not on the pager, because
        // setViewPager makes the indicator the pager's own listener and it passes events on.
        panelIndicator.setOnPageChangeListener(new PageChangeListener(this));
        
        shutter = (ViewGroup)findViewById(R.id.workspaceShutter);
        
        shutterText = (TextView)findViewById(R.id.workspaceShutterText);
        shutterButton = (Button)findViewById(R.id.workspaceShutterButton);
        // The shutter covers the workspace from the start. Subclasses reveal the panels with
        // hideShutter.
        setShutterVisible(true);
		
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);
		return result;		
	}	
	

}
