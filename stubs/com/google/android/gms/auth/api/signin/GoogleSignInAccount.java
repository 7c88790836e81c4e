// Stand-in for Google Play services' GoogleSignInAccount (not the real library): the signed-in
// account; Serializable so the sign-in result intent can carry it (a run builds one).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String displayName, String photoUrl, String serverAuthCode) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
