package pro.bradazo.carmonitor.timeline;

import android.content.Context;

/**
 * Support LinearLayoutManager that can tell whether the whole list fits on screen.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * True when the first and the last item are both shown in full. An empty list gives false.
     */
    public boolean allItemsAreCompletelyVisible() {
        return findFirstCompletelyVisibleItemPosition() == 0
                && findLastCompletelyVisibleItemPosition() == getItemCount() - 1;
    }

    /**
     * True when the first and the last item are both on screen, at least in part.
     */
    public boolean allItemsAreVisible() {
        return findFirstVisibleItemPosition() == 0
                && findLastVisibleItemPosition() == getItemCount() - 1;
    }
}
