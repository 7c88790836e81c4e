/*
 * Adds animated expand and collapse of one child view to a timeline row, with subclasses naming
 * that view through getExpandableView. Both directions set the view's final visibility first,
 * remeasure the row to get the target height, then animate the row's layout height from its
 * current measured height to that target. While an animation runs the holder is marked not
 * recyclable; when it ends the row goes back to wrap-content height. The animation is skipped when
 * animate is false, or when the list's layout manager is the project's LinearLayoutManager and it
 * reports that every item is already visible.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import pro.bradazo.carmonitor.timeline.LinearLayoutManager;
import pro.bradazo.carmonitor.timeline.model.TimelineRow;

public abstract class ExpandableRowHolder<T extends TimelineRow> extends BaseRowHolder<T> {
    /**
     * Top of the parent RecyclerView captured on the first animation frame; -1 means not yet
     * captured, and it is reset to -1 on end or cancel.
     */
    private int recyclerViewStartTop = -1;

    public ExpandableRowHolder(View root) {
        super(root);
    }

    private Animator getAnimator(int oldHeight, int newHeight) {
        final ValueAnimator animator = ValueAnimator.ofInt(oldHeight, newHeight);

        // Keeps the RecyclerView from recycling this holder while its height is being changed
        // frame by frame.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                setIsRecyclable(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setIsRecyclable(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                setIsRecyclable(false);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                recyclerViewStartTop = -1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerViewStartTop = -1;
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                // Hands sizing back to the layout after the fixed heights used during the
                // animation.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                root.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                lp.height = (int) animation.getAnimatedValue();
                root.setLayoutParams(lp);
                // If the list itself moves during the animation, for example because its top
                // shifts, the animation is cancelled rather than fighting that movement.
                RecyclerView recyclerView = (RecyclerView) root.getParent();
                if (recyclerView != null) {
                    if (recyclerViewStartTop == -1) {
                        recyclerViewStartTop = recyclerView.getTop();
                    }
                    if (recyclerView.getTop() != recyclerViewStartTop) {
                        animator.cancel();
                    }
                }
            }
        });
        return animator;
    }

    /**
     * Measures the row with height UNSPECIFIED and width at most the parent's width, or
     * unconstrained when there is no parent, to get its natural height. Callers change the
     * expandable view's visibility first, so the measured height is the target height.
     */
    private Animator getAnimator() {
        View parent = (View) root.getParent();
        int oldHeight = root.getMeasuredHeight();
        int widthSpec = parent != null
                ? View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(widthSpec,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int newHeight = root.getMeasuredHeight();
        return getAnimator(oldHeight, newHeight);
    }

    protected void showExpandableView(boolean animate) {
        // Made visible before measuring so the new height includes the expanded view.
        getExpandableView().setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) root.getParent();
        if ((recyclerView == null ||
                !(recyclerView.getLayoutManager() instanceof LinearLayoutManager) ||
                !((LinearLayoutManager) recyclerView.getLayoutManager()).allItemsAreCompletelyVisible()) && animate) {
            final Animator animator = getAnimator();
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(Animator animation) {
                    getExpandableView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    getExpandableView().setVisibility(View.VISIBLE);
                }
            });
            animator.start();
        }
    }

    protected abstract View getExpandableView();

    protected void hideExpandableView(boolean animate) {
        // Set to GONE before measuring so the target height is the collapsed height.
        getExpandableView().setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) root.getParent();
        if ((recyclerView == null ||
                !(recyclerView.getLayoutManager() instanceof LinearLayoutManager) ||
                !((LinearLayoutManager) recyclerView.getLayoutManager()).allItemsAreVisible()) && animate) {
            final Animator animator = getAnimator();
            // Shown again for the duration of the shrink so the content stays visible while the
            // row closes; the listeners set it GONE when the animation ends or is cancelled.
            getExpandableView().setVisibility(View.VISIBLE);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    getExpandableView().setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    getExpandableView().setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

}
