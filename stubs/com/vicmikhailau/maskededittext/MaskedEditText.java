// Stand-in for the MaskedEditText library's MaskedEditText (not the real library): the
// EditText that the app's layouts use; the app formats it with MaskedWatcher.
package com.vicmikhailau.maskededittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MaskedEditText extends AppCompatEditText {

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
