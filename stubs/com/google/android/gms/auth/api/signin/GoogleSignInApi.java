// Stand-in for Google Play services' GoogleSignInApi (not the real library): the sign-in intent
// goes to whoever handles ACTION_SIGN_IN (a run, here); its activity result carries the account
// back as a GoogleSignInAccount extra under EXTRA_SIGN_IN_ACCOUNT. No account means cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";
    /** The real library's code for a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra(EXTRA_SIGN_IN_ACCOUNT);
        if (account instanceof GoogleSignInAccount) {
            return new GoogleSignInResult((GoogleSignInAccount) account, new Status(0));
        }
        return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
    }
}
