/*
 * Describes one dashboard panel as a fixed grid of slots, each empty (null) or holding an
 * indicator id with a visualizator. The constructor sizes the slot list from PanelSize, and
 * setCell and removeCell replace entries while keeping that length. generateUI inflates the size's
 * layout and puts each slot's lazily built Cell, or an EmptyCell, into its container. toJSON and
 * factory turn the configuration into JSON and back, storing only ids and visualizator names.
 */
package pro.bradazo.carmonitor.db.DAO;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.ui.components.Cell;
import pro.bradazo.carmonitor.ui.components.EmptyCell;
import pro.bradazo.carmonitor.ui.visualizators.CellVisualizator;

public class PanelConfiguration implements java.io.Serializable {
	private static final long serialVersionUID = 1405411795390844467L;
	@SuppressWarnings("UnusedDeclaration")
	public enum PanelSize {
		/**
		 * The first number becomes rows and the second columns, so SIZE_2x1 gives 2 rows and 1
		 * column, a count of 2.
		 */
		SIZE_1x1(1, 1, R.layout.panel_1x1), SIZE_2x1(2, 1, R.layout.panel_2x1),
		SIZE_1x2(1, 2, R.layout.panel_1x2), SIZE_2x2(2, 2, R.layout.panel_2x2);

		private byte height, width;
		private int layoutId;

		PanelSize(int height, int width, int layoutId) {
			this.height = (byte) height;
			this.width = (byte) width;
			this.layoutId = layoutId;
		}

		public int getRows() {
			return height;
		}

		public int getCols() {
			return width;
		}

		public int getCount() {
			return height * width;
		}

		public int getLayoutId() {
			return layoutId;
		}
	}

	/**
	 * One filled slot. The Cell is transient, so after Java deserialization only the indicator id
	 * and visualizator remain, and the Cell is rebuilt on the next getCell(context).
	 */
	public static class PanelCell implements Serializable {
		private static final long serialVersionUID = 7592650787982936113L;
		transient Cell cell;
		int indicatorId;
		CellVisualizator cellVisualizator;

		public PanelCell(int indicatorId, CellVisualizator cellVisualizator) {
			this.indicatorId = indicatorId;
			this.cellVisualizator = cellVisualizator;
		}

		public CellVisualizator getCellVisualizator() {
			return cellVisualizator;
		}

		/**
		 * Builds the Cell on first call by looking up the indicator through the app's indicators
		 * holder and creating a view with the visualizator's factory. Later calls return that same
		 * instance.
		 */
		public Cell getCell(Context context) {
			if (!isCellInitialized()) {
				AbstractIndicator<?> indicator = BradazoApp.getInstance().getIndicatorsHolder().getIndicatorById(indicatorId);
				cell = new Cell(indicator, cellVisualizator.factory(context));
			}
			return cell;
		}

		/**
		 * Returns null until getCell(context) has built the Cell.
		 */
		public Cell getCell() {
			return cell;
		}

		public int getIndicatorId() {
			return indicatorId;
		}

		public boolean isCellInitialized() {
			return cell != null;
		}
	}

	private List<PanelCell> cells = new ArrayList<>();
	private PanelSize size;

	/**
	 * Fills the list with one null per grid position, so each index is a fixed slot and hasCell,
	 * getPanelCell and setCell can use get or set without adding entries. For example, SIZE_2x2
	 * gives four null slots.
	 */
	public PanelConfiguration(PanelSize size) {
		this.size = size;
		cells.clear();
		for (int i=0; i<size.getCount(); i++){
			cells.add(null);
		}
	}


	public View generateUI(LayoutInflater inflater, final Cell.OnCellClickListener cellClickListener){
		final Context context = inflater.getContext();
		final View view = inflater.inflate(this.size.getLayoutId(), null, false);
		view.setBackgroundColor(context.getResources().getColor(R.color.visualizatorMainBackground));
		final ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Slot index maps to column i % cols and row i / cols. In SIZE_2x2, slot 3 gives column 1,
		// row 1. Empty slots get an EmptyCell, and onAttached is not called for them.
		for (int i=0; i<getPanelCells().size(); i++) {
			Cell cell;
			if (!hasCell(i)){
				cell = new EmptyCell(context);
			} else {
				cell = getPanelCell(i).getCell(context);
				cell.onAttached(i % size.getCols(), i / size.getCols());
			}
			final Integer cellPosition = i;
			final Cell cellUnmutable = cell;
			final View cellView = cell.getView();
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cellClickListener != null) cellClickListener.onClick(cellPosition, cellUnmutable, PanelConfiguration.this);
				}
			};
			final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean rv = false;
					if (cellClickListener != null) {
						cellClickListener.onLongClick(cellPosition, cellUnmutable, PanelConfiguration.this);
						rv = true;
					}
					return rv;
				}
			};
			cellView.setLayoutParams(defaultLayoutParams);
			cellView.setOnClickListener(onClickListener);
			cellView.setOnLongClickListener(onLongClickListener);
			// A Cell is cached in its PanelCell, so a view from an earlier generateUI call may
			// still have a parent. Android throws IllegalStateException when a child that already
			// has a parent is added again, so it is detached first.
			ViewGroup group = (ViewGroup) cellView.getParent();
			if (group != null){
				group.removeView(cellView);
			}
			findCellContainerById(view, i).removeAllViews();
			findCellContainerById(view, i).addView(cellView);
		}
		return view;
	}

	/**
	 * Maps slot numbers 0 to 3 to the containers panelCell1 to panelCell4 in the inflated layout.
	 * Any other number returns null.
	 */
	public ViewGroup findCellContainerById(View root, int cellNumber){
		ViewGroup group = null;
		switch (cellNumber) {
			case 0: {
				group = (ViewGroup) root.findViewById(R.id.panelCell1);
				break;
			}
			case 1: {
				group = (ViewGroup) root.findViewById(R.id.panelCell2);
				break;
			}
			case 2: {
				group = (ViewGroup) root.findViewById(R.id.panelCell3);
				break;
			}
			case 3: {
				group = (ViewGroup) root.findViewById(R.id.panelCell4);
				break;
			}
		}
		return group;
	}



	synchronized private void setSize(PanelSize ps) {
		for (int i=0; i<getPanelCells().size(); i++){
			if (this.hasCell(i)){
				removeCell(i);
			}
		}
		this.size = ps;
	}

	public List<PanelCell> getPanelCells(){
		return cells;
	}

	public boolean hasCell(int pos) {
		return getPanelCells().get(pos) != null;
	}

	public PanelCell getPanelCell(int pos) {
		return getPanelCells().get(pos);
	}

	public Cell getCell(int pos, Context context) {
		return !hasCell(pos) ? null : getPanelCell(pos).getCell(context);
	}

	/**
	 * onRemove is called only if the Cell was actually built. A slot that was never displayed is
	 * simply cleared to null.
	 */
	public void removeCell(int pos) {
		if (hasCell(pos)){
			PanelCell ps = getPanelCell(pos);
			if (ps.cell != null){
				ps.cell.onRemove();
			}
			getPanelCells().set(pos, null);
		}
	}

	/**
	 * Clearing the slot first means the Cell being replaced gets onRemove before the new entry
	 * takes its place. Passing null just empties the slot.
	 */
	public void setCell(int pos, PanelCell newPanelCell) {
		removeCell(pos);
		getPanelCells().set(pos, newPanelCell);
	}

	public int getCellCount(){
		return getPanelCells().size();
	}

	public String serialize() {
		return toJSON().toString();
	}

	/**
	 * Empty slots are written as JSON null so that positions keep their index. A JSONException is
	 * printed and the object built so far is returned.
	 */
	public JSONObject toJSON(){
		JSONObject root = new JSONObject();
		try {
			root.put("size", size.name());
			JSONArray cellsArray = new JSONArray();
			for (PanelCell pc : cells) {
				if (pc == null){
					cellsArray.put(null);
				} else {
					JSONObject i = new JSONObject();
					i.put("indicatorId", pc.indicatorId);
					i.put("visualizator", pc.cellVisualizator.name());
					cellsArray.put(i);
				}
			}
			root.put("cells", cellsArray);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * A missing size falls back to SIZE_1x1, while a missing "cells" array throws. Each element
	 * that is not an object or has no indicatorId leaves its slot empty, and a missing
	 * visualizator becomes NUMERIC. For example,
	 * {"size":"SIZE_2x1","cells":[{"indicatorId":5},null]} gives slot 0 with indicator 5 shown as
	 * NUMERIC and an empty slot 1.
	 */
	public static PanelConfiguration factory(String JSONString) throws JSONException{
		JSONObject root = new JSONObject(JSONString);
		PanelSize size = PanelSize.valueOf(root.optString("size", PanelSize.SIZE_1x1.name()));
		PanelConfiguration panel = new PanelConfiguration(size);
		JSONArray cellsArray = root.getJSONArray("cells");
		for (int i=0; i<cellsArray.length(); i++){
			try {
			 JSONObject o = cellsArray.getJSONObject(i);
			 int ind = o.getInt("indicatorId");
			 CellVisualizator cellViz = CellVisualizator.valueOf(o.optString("visualizator", CellVisualizator.NUMERIC.name()));
			 panel.setCell(i, new PanelCell(ind, cellViz));
			} catch (JSONException e){
				panel.setCell(i, null);
			}
		}
		return panel;
	}
}
