/*
 * Shows a date separator row. It reads "today", "yesterday" or a formatted date, worked out from
 * the delimiter time measured against the item's creation time. The stripe above the row is hidden
 * for the top delimiter.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.timeline.model.TimelineDelimiter;

public class DelimiterHolder extends BaseHeaderHolder<TimelineDelimiter> {
	/**
	 * Month names replace the default ones in the Russian formatter, so the "d MMMM" patterns
	 * print these forms.
	 */
	private static final DateFormatSymbols russianDateFormatSymbols = new DateFormatSymbols() {
        @Override
        public String[] getMonths() {
            return new String[]{"января", "февраля", "марта", "апреля", "мая", "июня",
                    "июля", "августа", "сентября", "октября", "ноября", "декабря"};
        }
    };

	private View topStripeView;

	public DelimiterHolder(View root) {
		super(root);
		topStripeView = root.findViewById(R.id.timelineTopStripe);
	}

	@Override
	public void bindItem(TimelineDelimiter item) {
		super.bindItem(item);
		// INVISIBLE rather than GONE, so the time column still takes its space and the circle
		// stays in line with other rows.
		timeView.setVisibility(View.INVISIBLE);

		// Clears any icon left from a recycled row before the delimiter background is applied.
		circleView.setImageDrawable(null); // clear image
		circleView.setBackgroundResource(R.drawable.timeline_circle_pinked);

		rightStripeView.setBackgroundColor(Color.TRANSPARENT);
		headerView.setBackgroundColor(Color.TRANSPARENT);

		if (item.isTop()) {
			// Top delimiter has no row above it, so its connecting stripe is hidden.
			topStripeView.setVisibility(View.INVISIBLE);
		} else {
			topStripeView.setVisibility(View.VISIBLE);
		}

		long delimiterTime = item.getEventTime();
		long creationTime = item.getCreationTime();
		// Creation minus delimiter day: 0 means the same day and 1 means the day before. Larger
		// values, and negative ones, fall through to a formatted date.
		int daysDiff = TimelineDataHelper.getDayDiff(delimiterTime, creationTime);
		if (daysDiff == 0) {
			headerView.setText(R.string.timelineToday);
		} else if (daysDiff == 1) {
			headerView.setText(R.string.timelineYesterday);
		} else {
			Date date = new Date(delimiterTime);
			// The year is shown only when the delimiter and creation times fall in different
			// calendar years.
			String dateAsString = getDateFormatter(getYear(delimiterTime) == getYear(creationTime) ? false : true)
					.format(date);
			headerView.setText(dateAsString);
		}
	}

	/**
	 * Russian locales use full month names with the custom symbols above; other locales use the
	 * locale's short month names.
	 */
	private SimpleDateFormat getDateFormatter(boolean withYear) {
		SimpleDateFormat dateFormatter;
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
			if (withYear) {
				dateFormatter = new SimpleDateFormat("d MMMM, yyyy", russianDateFormatSymbols);
			} else {
				dateFormatter = new SimpleDateFormat("d MMMM", russianDateFormatSymbols);
			}
		} else {
			if (withYear) {
				dateFormatter = new SimpleDateFormat("d MMM, yyyy", Locale.getDefault());
			} else {
				dateFormatter = new SimpleDateFormat("d MMM", Locale.getDefault());
			}
		}
		return dateFormatter;
	}

	/**
	 * Uses the default time zone, the same one getDayDiff uses.
	 */
	public int getYear(long timeInMillis) {
		Calendar date = new GregorianCalendar();
		date.setTimeInMillis(timeInMillis);
		return date.get(Calendar.YEAR);
	}
}
