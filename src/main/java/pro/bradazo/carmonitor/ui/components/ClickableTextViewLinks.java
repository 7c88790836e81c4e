package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Makes the links of a help answer clickable: the answer's own HTML links stay as they are, and
 * web and e-mail addresses written as plain text become links too.
 */
public final class ClickableTextViewLinks {

    private ClickableTextViewLinks() {
    }

    public static CharSequence reformatText(Context context, CharSequence text) {
        SpannableString result = new SpannableString(text);
        // Linkify drops the links a text already has, so it runs on a plain copy.
        SpannableString plain = new SpannableString(text.toString());
        Linkify.addLinks(plain, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        for (URLSpan span : plain.getSpans(0, plain.length(), URLSpan.class)) {
            int start = plain.getSpanStart(span);
            int end = plain.getSpanEnd(span);
            if (result.getSpans(start, end, URLSpan.class).length == 0) {
                result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
