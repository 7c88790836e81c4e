/*
 * Builds the text block shared by block-style visualizators. init inflates the block layout once
 * and caches its title, value, dimension and indicator-container views, which the setters then
 * write. setIndicator binds the indicator, and it must come before setDimension, because
 * setDimension reads the indicator's availability and id. A subclass either calls the Context
 * constructor to get this layout or fills mLayout itself.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public abstract class AbstractBlockVisualizator<T> implements Visualizator<T> {

    protected Context mContext;
    protected ViewGroup mLayout;
    protected TextView mTitle;
    protected TextView mValue;
    protected TextView mDimension;
    protected ViewGroup mIndicatorLayout;
    protected AbstractIndicator<?> mIndicator;

    /**
     * Leaves every view field null, so a subclass using it must create its own layout and avoid
     * the text setters.
     */
    public AbstractBlockVisualizator() {

    }

    public AbstractBlockVisualizator(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        mLayout = (ViewGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.visualizator_block, null);
        mTitle = (TextView) mLayout.findViewById(R.id.vis_block_title);
        mValue = (TextView) mLayout.findViewById(R.id.vis_block_value);
        mDimension = (TextView) mLayout.findViewById(R.id.vis_block_value_dimension);
        mIndicatorLayout = (ViewGroup) mLayout.findViewById(R.id.vis_block_indicator);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(@StringRes int resStringId) {
        mTitle.setText(resStringId);
    }

    /**
     * A null value shows the not-active string instead of empty text; any other text is written as
     * is.
     */
    public void setValue(String val) {
        if (val == null) {
            mValue.setText(R.string.workspaceNotActive);
        } else {
            mValue.setText(val);
        }
    }

    public void setDimension(final String dim) {
        // A null availability hides the dimension, the same as false.
        Boolean available = mIndicator.isAvailable();
        // indicators 1997 and 1995 show their dimension even when not available
        if (available != null && (available || mIndicator.getId() == 1997
                || mIndicator.getId() == 1995)) {
            mDimension.setText(dim);
        } else {
            mDimension.setText("");
        }
    }

    @Override
    public ViewGroup getView() {
        return mLayout;
    }

    @Override
    public void setIndicator(AbstractIndicator<?> indicator) {
        // Assigned first because setDimension dereferences mIndicator.
        mIndicator = indicator;
        setDimension(indicator.getDimension());
        setTitle(indicator.getTitle());
    }
}
