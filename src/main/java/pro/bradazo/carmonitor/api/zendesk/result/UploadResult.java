/*
 * Gson target for an upload response in which a nested private Upload object holds the token,
 * attachments and expiry time. The public getters unwrap that object, so callers never touch the
 * nested class. When the whole "upload" key is missing, getToken and getExpiresAt return null and
 * getAttachments returns an empty list.
 */
package pro.bradazo.carmonitor.api.zendesk.result;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import pro.bradazo.carmonitor.zendesk.Attachment;

public class UploadResult {

    private static class Upload {
        @SerializedName("token")
        String token;

        @SerializedName("attachment")
        Attachment attachment;

        @SerializedName("attachments")
        List<Attachment> attachments;

        @SerializedName("expires_at")
        Date expiresAt;
    }

    @SerializedName("upload")
    private Upload upload;


    @Nullable
    public String getToken() {
        return upload != null ? upload.token : null;
    }

    @NonNull
    public List<Attachment> getAttachments() {
        // The empty-list fallback applies only when the upload object itself is null; otherwise
        // the parsed list is returned as-is.
        return upload != null ? upload.attachments : Collections.<Attachment>emptyList();
    }

    public Date getExpiresAt() {
        return upload != null ? upload.expiresAt : null;
    }

    @Override
    public String toString() {
        // Joins the token and the attachment count, e.g. token "abc" with two attachments gives
        // "abc 2"; a null token prints as "null".
        return getToken() + " " + getAttachments().size();
    }
}
