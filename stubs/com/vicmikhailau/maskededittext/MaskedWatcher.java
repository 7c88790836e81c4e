// Stand-in for the MaskedEditText library's MaskedWatcher (not the real library): a TextWatcher
// that rewrites the field's text to its formatter's mask after each change and puts the cursor
// at the end.
package com.vicmikhailau.maskededittext;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedWatcher implements TextWatcher {
    private final MaskedFormatter formatter;
    private final EditText editText;
    private boolean formatting;

    public MaskedWatcher(MaskedFormatter formatter, EditText editText) {
        this.formatter = formatter;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || s.length() == 0) {
            return;
        }
        String formatted = formatter.formatString(s.toString());
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
            editText.setSelection(s.length());
        }
    }
}
