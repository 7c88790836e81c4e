/*
 * Wraps the view that a PanelConfiguration generates in a fragment. factory stores the
 * configuration, and setClickListener must be called before the first onCreateView, because the
 * view is built once and cached in mContent. On later calls the cached view is detached from its
 * previous parent and returned again, rather than rebuilt.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.components.Cell;

public class PanelFragment extends Fragment {

    private PanelConfiguration mPanelConf;
    private View mContent;
    private Cell.OnCellClickListener clickListener = null;
    
    private static final String KEY_PANEL_CONFIGURATION=null;

    /**
     * Returns the configuration given to factory, or null for an instance created any other way.
     */
    public PanelConfiguration getPanelConfiguration() {
        if (mPanelConf == null) {
        }
        return mPanelConf;
    }
    
    public void setClickListener(Cell.OnCellClickListener clickListener){
    	this.clickListener = clickListener;
    }

    /**
     * The configuration is kept only in a field, not in the fragment's arguments, so an instance
     * made by the no-argument constructor has none.
     */
    public static PanelFragment factory(PanelConfiguration panelConf) {
        PanelFragment fragment = new PanelFragment();
        fragment.mPanelConf = panelConf;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mContent == null) {
            // A NullPointerException, such as from a null mPanelConf, is logged; mContent then
            // stays null, null is returned, and the next onCreateView tries again.
            try {
                mContent = mPanelConf.generateUI(inflater, clickListener);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mContent.setLayoutParams(lp);
            } catch (NullPointerException e) {
                Log.e(Constants.TAG, "PanelFragment:onCreateView() - e="+e.getMessage());
            }
        } else {
            // A view can have only one parent, so the cached view is removed from its old
            // container before the framework attaches it again.
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        }
        return mContent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
