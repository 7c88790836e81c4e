/*
 * Fetches one profile by id through RestClient and caches it under a tag built from that id. Each
 * profile id therefore gets its own cache entry, kept for 600000 ms.
 */
package pro.bradazo.carmonitor.loader;

import android.content.Context;

import java.io.IOException;

import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.models.Profile;

public class ProfileLoader extends CachingLoader<Profile> {

    private static final String TAG = ProfileLoader.class.getSimpleName();

    private long profileId;

    public ProfileLoader(Context context, long profileId) {
        // кэшируем на 10 минут
        super(context, 600000L, Profile.getCacheTag(profileId), Profile.class);
        this.profileId = profileId;
    }

    @Override
    protected Response<Profile> apiCall() throws IOException {
        return RestClient.getInstance().getProfile(profileId);
    }
}
