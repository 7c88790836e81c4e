/*
 * Shows one timeline entry that lists diagnostic trouble codes, coloured and worded by whether
 * they were found or solved. bindItem sets the solved and single flags first, because
 * bindDTCToView reads them to colour each code. The list view holds children in pairs, a delimiter
 * at each even index followed by an error view, and rebinding reuses those pairs, hides the spare
 * ones and inflates only what is missing. With several codes a tap on the row toggles the item's
 * selected flag and expands or collapses the list; with one code the list stays open. The expand
 * and collapse overrides also show or hide the share button and resize the count badge.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.TimelineAdapter;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;

public class ErrorsHolder extends ExpandableRowHolder<TimelineErrors> {
    private TextView errorFoundOrSolvedTextView;
    private View rightStripeView;
    private View errorsContainerView;
    private ViewGroup errorsListView;
    private TextView errorsCountView;
    private View shareView;
    private TimelineAdapter.OnTimelineRowClickListener clickListener;
    private FrameLayout errorsCountViewParent;

    /**
     * Set from the bound item before any code view is coloured, since bindDTCToView picks its
     * colours from this flag.
     */
    private boolean solved;
    /**
     * True when the item has exactly one code; the row then ignores taps and the badge shows that
     * code instead of a count.
     */
    private boolean single;

    public ErrorsHolder(View root, TimelineAdapter.OnTimelineRowClickListener clickListener) {
        super(root);
        errorFoundOrSolvedTextView = (TextView) root.findViewById(R.id.errorFoundOrSolved);
        rightStripeView = root.findViewById(R.id.timelineRightStripe);
        errorsContainerView = root.findViewById(R.id.errorsContainer);
        errorsListView = (ViewGroup) root.findViewById(R.id.errorsList);
        errorsCountView = (TextView) root.findViewById(R.id.errorsCount);
        shareView = root.findViewById(R.id.share);
        // The badge's parent is cast to FrameLayout here, and its layout params are later cast to
        // LinearLayout params, so the layout must keep that nesting.
        errorsCountViewParent = (FrameLayout) errorsCountView.getParent();
        this.clickListener = clickListener;
    }

    @Override
    protected View getExpandableView() {
        return errorsListView;
    }

    /**
     * Fills a reused or new error row with code and title; the code cell and the row background
     * take the solved or found colour pair.
     */
    private void bindDTCToView(TimelineErrors.DTC dtc, View errorView) {
        TextView errorCodeView = (TextView) errorView.findViewById(R.id.errorCode);
        TextView errorTextView = (TextView) errorView.findViewById(R.id.errorText);
        errorCodeView.setText(dtc.getCode());
        errorTextView.setText(dtc.getTitle());
        Resources resources = errorView.getResources();
        if (solved) {
            errorCodeView.setBackgroundColor(resources.getColor(R.color.bradazoTimelineSolvedErrors));
            errorView.setBackgroundColor(resources.getColor(R.color.timelineSolvedErrorsBackground));
        } else {
            errorCodeView.setBackgroundColor(resources.getColor(R.color.bradazoTimelineFoundErrors));
            errorView.setBackgroundColor(resources.getColor(R.color.timelineFoundErrorsBackground));
        }
    }

    /**
     * Inflates with attachToRoot false so the caller decides where the row is added, always right
     * after its delimiter.
     */
    private View getItemView(TimelineErrors.DTC dtc, Context context, ViewGroup parent) {
        View errorView = LayoutInflater.from(context).inflate(R.layout.timeline_error_item, parent, false);
        bindDTCToView(dtc, errorView);
        return errorView;
    }

    @Override
    public void bindItem(final TimelineErrors item) {
        super.bindItem(item);
        Resources resources = root.getResources();
        List<TimelineErrors.DTC> dtcs = item.getDtcs();
        solved = item.isSolved();
        single = dtcs.size() == 1;
        // The listener is replaced on every bind so it holds the current item; a single-code row
        // does nothing on tap.
        root.setOnClickListener(view -> {
            if (!single) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    hideExpandableView(true);
                } else {
                    item.setSelected(true);
                    showExpandableView(true);
                }
            }
        });

        // The share callback receives both the item and the whole row view.
        shareView.setOnClickListener(view -> clickListener.onShareErrorsClickListener(item, root));
        int mainBackgroundId, imageId, errorsCountBackgroundId, mainTextId;
        if (solved) {
            mainBackgroundId = R.color.timelineSolvedErrorsBackground;
            imageId = R.drawable.check_yellow;
            errorsCountBackgroundId = R.color.bradazoTimelineSolvedErrors;
            if (single) {
                mainTextId = R.string.timelineErrorsSolvedSingle;
            } else {
                mainTextId = R.string.timelineErrorsSolvedFew;
            }
        } else {
            mainBackgroundId = R.color.timelineFoundErrorsBackground;
            imageId = R.drawable.check_red;
            errorsCountBackgroundId = R.color.bradazoTimelineFoundErrors;
            if (single) {
                mainTextId = R.string.timelineErrorsFoundSingle;
            } else {
                mainTextId = R.string.timelineErrorsFoundFew;
            }
        }
        circleView.setImageResource(imageId);
        int errorsCountBackground = resources.getColor(errorsCountBackgroundId);
        errorsCountView.setBackgroundColor(errorsCountBackground);
        int mainBackgroundColor = resources.getColor(mainBackgroundId);
        rightStripeView.setBackgroundColor(mainBackgroundColor);
        errorsContainerView.setBackgroundColor(mainBackgroundColor);
        errorFoundOrSolvedTextView.setText(mainTextId);

        Context context = root.getContext();
        View errorView;
        // One code: the badge shows the code itself and the row's own code cell is hidden below,
        // so the code is not shown twice.
        if (single) {
            TimelineErrors.DTC dtc = dtcs.get(0);
            errorsCountView.setText(dtc.getCode());
            int viewCount = errorsListView.getChildCount();
            // Reuses the first pair and hides every later child, walking back from the end down to
            // index 2; with fewer than two children a fresh pair is inflated.
            if (viewCount >= 2) { // first is delimiter, second - error view
                errorsListView.getChildAt(0).setVisibility(View.VISIBLE);
                errorView = errorsListView.getChildAt(1);
                bindDTCToView(dtc, errorView);
                errorView.setVisibility(View.VISIBLE);
                for (int i = viewCount - 1; i >= 2; i--) {
                    errorsListView.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                View delimiter = LayoutInflater.from(context).inflate(R.layout.timeline_error_delimiter,
                        errorsListView, false);
                errorsListView.addView(delimiter);
                errorView = getItemView(dtc, context, errorsListView);
                errorsListView.addView(errorView);
            }
            errorView.findViewById(R.id.errorCode).setVisibility(View.GONE);
            item.setSelected(true);
            // A single-code entry is always marked selected and expanded without animation.
            showExpandableView(false);
        } else {
            // Several codes: the badge shows the count, for example "3".
            errorsCountView.setText(String.valueOf(dtcs.size()));
            int viewCount = errorsListView.getChildCount();
            int dtcIndex = 0;
            // The loop rebinds pairs while both views and codes remain. With 6 children and 2
            // codes it binds children 1 and 3, leaves viewIndex at 5, steps back to 4 and hides
            // children 5 and 4. With 2 children and 3 codes it binds child 1, hides nothing and
            // leaves two codes for the inflation loop.
            int viewIndex = 1; //first is delimiter, so start with 1
            if (viewCount > 0) {
                while (viewIndex < viewCount && dtcIndex < dtcs.size()) {
                    TimelineErrors.DTC dtc = dtcs.get(dtcIndex);
                    View delimiterView = errorsListView.getChildAt(viewIndex - 1);
                    delimiterView.setVisibility(View.VISIBLE);
                    errorView = errorsListView.getChildAt(viewIndex);
                    bindDTCToView(dtc, errorView);
                    errorView.setVisibility(View.VISIBLE);
                    // Turns the code cell back on, because a view reused from a single-code
                    // binding had it hidden.
                    errorView.findViewById(R.id.errorCode).setVisibility(View.VISIBLE);
                    viewIndex += 2;
                    dtcIndex++;
                }
                viewIndex--;
                for (int i = viewCount - 1; i >= viewIndex; i--) {
                    errorsListView.getChildAt(i).setVisibility(View.GONE);
                }
            }
            // Adds a delimiter and error row for each code that had no child left to reuse; when
            // the list started empty, every code is added here.
            for (; dtcIndex < dtcs.size(); dtcIndex++) {
                View delimiter = LayoutInflater.from(context).inflate(R.layout.timeline_error_delimiter,
                        errorsListView, false);
                errorsListView.addView(delimiter);
                errorView = getItemView(dtcs.get(dtcIndex), context, errorsListView);
                errorsListView.addView(errorView);
            }
            // Restores the item's remembered expanded or collapsed state without animation, so
            // recycled rows don't animate on scroll.
            if (item.isSelected()) {
                item.setSelected(true);
                showExpandableView(false);
            } else {
                item.setSelected(false);
                hideExpandableView(false);
            }
        }
    }

    @Override
    protected void showExpandableView(boolean animate) {
        super.showExpandableView(animate);
        shareView.setVisibility(View.VISIBLE);
        // Expanded: no right margin and no minimum width on the badge's parent, letting the share
        // button sit beside it.
        LinearLayout.LayoutParams oldLayoutParams = (LinearLayout.LayoutParams) errorsCountViewParent.getLayoutParams();
        oldLayoutParams.rightMargin = 0;
        errorsCountViewParent.setMinimumWidth(0);
        errorsCountViewParent.setLayoutParams(oldLayoutParams);
    }

    @Override
    protected void hideExpandableView(boolean animate) {
        super.hideExpandableView(animate);
        shareView.setVisibility(View.GONE);
        Resources resources = root.getResources();
        // Collapsed: the badge's parent gets back the row's right margin and the flag width as its
        // minimum, read from dimension resources.
        LinearLayout.LayoutParams oldLayoutParams = (LinearLayout.LayoutParams) errorsCountViewParent.getLayoutParams();
        oldLayoutParams.rightMargin = (int) resources.getDimension(R.dimen.timelineItemRightMargin);
        errorsCountViewParent.setMinimumWidth((int) resources.getDimension(R.dimen.timelineRecordFlagWidth));
        errorsCountViewParent.setLayoutParams(oldLayoutParams);
    }
}
