/*
 * A cell that shows a fixed placeholder layout and has no indicator. It uses Cell's protected
 * constructor, so nothing is subscribed and the update time stays at its default of 1000. Its
 * private visualizator inflates the layout once and ignores every value and indicator it is given.
 */
package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.ui.visualizators.Visualizator;

public class EmptyCell extends Cell {

    public EmptyCell(final Context context) {
        super(new EmptyVisualizator(context));
    }

    private static class EmptyVisualizator implements Visualizator<Void> {

        final View mEmptyView;

        public EmptyVisualizator(final Context context) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mEmptyView = layoutInflater.inflate(R.layout.visualizator_empty, null);
        }

        @Override
        public void setValue(Object value) {
            //do nothing
        }

        @Override
        public View getView() {
            return mEmptyView;
        }

        @Override
        public void setIndicator(AbstractIndicator<?> indicator) {
        }
    }
}
