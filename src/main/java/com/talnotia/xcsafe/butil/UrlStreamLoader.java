/*
 * Glide model loader that turns a GlideUrl into a UrlStreamFetcher producing an InputStream. Equal
 * URLs are folded into one instance through an optional ModelCache. The nested factory gives every
 * loader it builds the same cache, which holds up to 500 entries.
 */
package com.talnotia.xcsafe.butil;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class UrlStreamLoader implements ModelLoader<GlideUrl, InputStream> {

    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public UrlStreamLoader() {
        this(null);
    }

    public UrlStreamLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // The cache is keyed with width and height 0, so a URL maps to one cached GlideUrl
        // whatever size is requested. The first request for a URL stores the model itself.
        if (modelCache != null) {
            GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        return new UrlStreamFetcher(model);
    }

    public static class UrlStreamLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

        /**
         * 500 is the cache's maximum number of entries, shared by every loader this factory
         * builds.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<GlideUrl, GlideUrl>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new UrlStreamLoader(cache);
        }

        @Override
        public void teardown() {

        }

    }

}
