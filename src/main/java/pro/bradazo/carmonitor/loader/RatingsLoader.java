/*
 * Fetches ratings through RestClient with a result limit and caches them for 600000 ms. The tag
 * takes no argument, so loaders with different limits read and write one shared cache entry.
 */
package pro.bradazo.carmonitor.loader;

import android.content.Context;

import java.io.IOException;

import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.models.Ratings;

public class RatingsLoader extends CachingLoader<Ratings> {

    private static final String TAG = RatingsLoader.class.getSimpleName();

    private int limit;

    public RatingsLoader(Context context, int limit) {
        // кэшируем на 10 минут
        super(context, 600000L, Ratings.getCacheTag(), Ratings.class);
        this.limit = limit;
    }

    @Override
    protected Response<Ratings> apiCall() throws IOException {
        return RestClient.getInstance().getRatings(limit);
    }
}
