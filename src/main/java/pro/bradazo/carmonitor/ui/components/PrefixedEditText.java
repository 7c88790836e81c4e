package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that shows a fixed prefix (e.g. "+7(9") before the typed text. The prefix is drawn,
 * not part of getText(), so callers join getPrefix() and getText() themselves.
 */
public class PrefixedEditText extends AppCompatEditText {

    private String prefix = "";
    private final int originalPaddingLeft;

    public PrefixedEditText(Context context) {
        super(context);
        originalPaddingLeft = getPaddingLeft();
    }

    public PrefixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalPaddingLeft = getPaddingLeft();
    }

    /**
     * The text moves right by the prefix width, so the prefix is not drawn over it.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        setPadding(originalPaddingLeft + (int) Math.ceil(getPaint().measureText(prefix)),
                getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is scrolled with the text; the scroll is added back so the prefix stays put.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(prefix, originalPaddingLeft + getScrollX(), getBaseline(), getPaint());
    }
}
