package pro.bradazo.carmonitor.timeline;

import android.support.v7.widget.RecyclerView;

/**
 * Calls the listener while the list is scrolled down and fewer than the given number of items
 * remain below the last visible one, e.g. to load the next page in time.
 */
public class OnBottomScrollListener extends RecyclerView.OnScrollListener {

    private final int itemsLeftThreshold;
    private final OnBottomListener listener;

    public OnBottomScrollListener(int itemsLeftThreshold, OnBottomListener listener) {
        this.itemsLeftThreshold = itemsLeftThreshold;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only a scroll towards the bottom counts; layout passes report dy = 0.
        if (dy > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int itemCount = layoutManager.getItemCount();
            int itemsBelow = itemCount - 1 - layoutManager.findLastVisibleItemPosition();
            if (itemsBelow < itemsLeftThreshold) {
                listener.onBottom(itemCount);
            }
        }
    }

    public interface OnBottomListener {
        void onBottom(int layoutManagerItemCount);
    }
}
