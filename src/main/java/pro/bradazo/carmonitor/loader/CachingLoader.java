/*
 * Adds tag-keyed caching to BaseLoader through the app-wide cache in BradazoApp.
 * getPreForceLoadData reads back whatever is stored under cacheTag. onSuccess writes each response
 * whose typed answer is non-null, with an absolute expiry time. Subclasses supply only apiCall,
 * the tag and the duration. A null tag turns off both the read and the write.
 */
package pro.bradazo.carmonitor.loader;

import android.content.Context;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.BaseLoader;
import pro.bradazo.carmonitor.api.entity.Response;

public abstract class CachingLoader<T> extends BaseLoader<T> {

    private static final String TAG = CachingLoader.class.getSimpleName();

    /**
     * Время хранения данных в кэше.
     */
    private long cacheDurationTime;

    /**
     * Тэг, с помощью которого данные будут закэшированы. Если передан null, то кэширование будет
     * пропущено.
     */
    private String cacheTag;

    private Class<T> classOfT;

    public CachingLoader(Context context, long cacheDurationTime, String cacheTag,
                         Class<T> classOfT) {
        super(context);
        this.cacheDurationTime = cacheDurationTime;
        this.cacheTag = cacheTag;
        this.classOfT = classOfT;
    }

    @Override
    protected T getPreForceLoadData() {
        // The class token lets the cache return a typed T; with no tag this always yields null.
        return (cacheTag != null) ? BradazoApp.getInstance().getFromCache(cacheTag, classOfT) : null;
    }

    @Override
    protected void onSuccess(Response<T> response) {
        if (response.getTypedAnswer() != null && cacheTag != null) {
            // Expiry is stored as a point in time, not a duration: with 600000 ms, data stored at
            // time t expires at t + 600000.
            BradazoApp.getInstance().putInCache(cacheTag, response.getTypedAnswer(),
                    System.currentTimeMillis() + cacheDurationTime);
        }
    }
}
