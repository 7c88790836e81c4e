/*
 * Binds a TimelineRecords row into a fixed layout of three record slots separated by two delimiter
 * views, plus a count label, a share button and a right stripe. The constructor looks up each
 * slot's text views once and zeroes the bottom margin of the stripe's parent. bindItem then fills
 * the first records.size() slots through setRecordIntoTextViews and hides the remaining slots
 * together with the delimiters in front of them. Share taps go to the listener given at
 * construction, and only when that listener is non-null.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.TimelineAdapter;
import pro.bradazo.carmonitor.timeline.model.TimelineRecords;

public class RecordsHolder extends BaseRowHolder<TimelineRecords> {

    /**
     * One holder per slot. bindItem indexes this array by record position, so it expects at most
     * three records.
     */
    private RecordItemViewHolder[] recordHolders;

    /**
     * Delimiter i-1 sits in front of slot i, so slot 0 has none and two delimiters cover three
     * slots.
     */
    private View[] delimiterViews;

    private TextView countView;

    private View rightStripeView;

    private View shareRecordView;

    private TimelineAdapter.OnTimelineRowClickListener clickListener;

    public RecordsHolder(View root, TimelineAdapter.OnTimelineRowClickListener clickListener) {
        super(root);
        recordHolders = new RecordItemViewHolder[3];
        delimiterViews = new View[2];

        countView = (TextView)root.findViewById(R.id.countX);
        rightStripeView = root.findViewById(R.id.timelineRightStripe);
        shareRecordView = root.findViewById(R.id.share);
        recordHolders[0] = new RecordItemViewHolder(root.findViewById(R.id.record0));
        recordHolders[1] = new RecordItemViewHolder(root.findViewById(R.id.record1));
        recordHolders[2] = new RecordItemViewHolder(root.findViewById(R.id.record2));

        delimiterViews[0] = root.findViewById(R.id.delimiter0);
        delimiterViews[1] = root.findViewById(R.id.delimiter1);

        // Each slot is searched from its own root because all three slots use the same child ids,
        // so the ids resolve to that slot's views.
        for (int i = 0; i < 3; i++) {
            RecordItemViewHolder currentHolder = recordHolders[i];
            currentHolder.recordForView = (TextView)currentHolder.root.findViewById(R.id.recordFor);
            currentHolder.recordScoreNumeralView = (TextView)currentHolder.root.findViewById(R.id.recordScoreNumeral);
            currentHolder.recordScoreLiteralView = (TextView)currentHolder.root.findViewById(R.id.recordScoreLiteral);
        }

        // Keeps the left, top and right margins of the stripe's parent and sets only the bottom
        // margin to 0. The cast requires that parent's layout params to be MarginLayoutParams.
        View stripHolder = (View)rightStripeView.getParent();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)stripHolder.getLayoutParams();
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
        stripHolder.setLayoutParams(lp);

        this.clickListener = clickListener;
    }

    /**
     * Picks a label and a unit from the record type. An unknown type leaves both empty, so the
     * label is the timelineRecordFor format filled with an empty string, while the number is still
     * shown.
     */
    private void setRecordIntoTextViews(TimelineRecords.Record record, TextView recordForView, TextView recordScoreNumeralView,
                                        TextView recordScoreLiteralView) {
        Context context = BradazoApp.getInstance();
        String recordFor = "";
        String recordScoreLiteral = "";

        if ("MAX_SPEED".equals(record.getType())) {
            recordFor = context.getString(R.string.timelineRecordForMaxSpeed);
            recordScoreLiteral = context.getString(R.string.timelineSpeedDimension);
        } else if ("DISTANCE".equals(record.getType())) {
            recordFor = context.getString(R.string.timelineRecordForDistance);
            recordScoreLiteral = context.getString(R.string.timelineMileageDimension);
        } else if ("SAFETY".equals(record.getType())) {
            int val = (int)record.getValue();
            recordFor = context.getString(R.string.timelineRecordForSafety);
            recordScoreLiteral = context.getResources().getQuantityString(R.plurals.timelineSafetyScore, val);
        }
        // Wraps the type-specific label in the shared timelineRecordFor format string.
        recordFor = context.getString(R.string.timelineRecordFor, recordFor);

        recordForView.setText(recordFor);
        recordScoreNumeralView.setText(String.format("%.0f", record.getValue()));
        recordScoreLiteralView.setText(recordScoreLiteral);

        // Runs once per bound record and sets the same colour each time.
        rightStripeView.setBackgroundColor(context.getResources().getColor(R.color.timelineRecordsBackground));
    }

    @Override
    public void bindItem(TimelineRecords item) {
        super.bindItem(item);
        final Context context = root.getContext();

        circleView.setImageResource(R.drawable.record);

        // The listener is set again on every bind so that the lambda captures the item currently
        // shown, not one from an earlier bind of this recycled view.
        shareRecordView.setOnClickListener((view) -> {
            if (clickListener != null) {
                clickListener.onShareRecordsClickListener(item, root);
            }
        });

        List<TimelineRecords.Record> records = item.getRecords();
        // The count label is shown only for two or more records, for example "3" for three. With
        // one record or an empty list it is hidden.
        if (records.size() > 1) {
            countView.setText(context.getString(R.string.timelineRecordCountX, records.size()));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }

        // With two records, slots 0 and 1 are filled and shown, and delimiter 0 is shown. The next
        // loop then hides slot 2 and delimiter 1.
        for (int i = 0; i < records.size(); i++) {
            TimelineRecords.Record record = records.get(i);
            RecordItemViewHolder holder = recordHolders[i];
            setRecordIntoTextViews(record, holder.recordForView, holder.recordScoreNumeralView, holder.recordScoreLiteralView);

            holder.root.setVisibility(View.VISIBLE);
            if (i > 0) {
                delimiterViews[i - 1].setVisibility(View.VISIBLE);
            }
        }

        // Needed because the views are recycled: slots and delimiters left visible by an earlier,
        // longer list would otherwise stay on screen. With an empty list this hides everything.
        for (int i = records.size(); i < 3; i++) {
            recordHolders[i].root.setVisibility(View.GONE);
            if (i > 0) {
                delimiterViews[i - 1].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Groups one slot's views. The constructor here sets only root, and the three text views are
     * filled in by the RecordsHolder constructor.
     */
    private static class RecordItemViewHolder {
        View root;
        TextView recordForView;
        TextView recordScoreNumeralView;
        TextView recordScoreLiteralView;

        public RecordItemViewHolder(View root) {
            this.root = root;
        }
    }
}
