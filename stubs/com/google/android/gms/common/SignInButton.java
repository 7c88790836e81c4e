// Stand-in for Google Play services' SignInButton (not the real library): a frame holding one
// labelled Button, usable in layouts.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Button label = new Button(context);
        label.setText("Sign in with Google");
        // Clicks reach the frame's own listener, as with the real button.
        label.setClickable(false);
        label.setFocusable(false);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
