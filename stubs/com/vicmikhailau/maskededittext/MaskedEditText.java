// Stand-in for the MaskedEditText library's MaskedEditText (not the real library): an EditText
// that formats its text to the mask given by the layout attribute "mask" (app:mask, declared as
// a string attr in the app's resources), if any.
package com.vicmikhailau.maskededittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MaskedEditText extends AppCompatEditText {

    public MaskedEditText(Context context) {
        super(context);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaskFrom(attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaskFrom(attrs);
    }

    private void setMaskFrom(AttributeSet attrs) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("mask".equals(attrs.getAttributeName(i))) {
                setMask(attrs.getAttributeValue(i));
            }
        }
    }

    public void setMask(String mask) {
        addTextChangedListener(new MaskedWatcher(new MaskedFormatter(mask), this));
    }
}
