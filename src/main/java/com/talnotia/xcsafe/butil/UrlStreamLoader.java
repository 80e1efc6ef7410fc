package com.talnotia.xcsafe.butil;

import android.content.Context;

import java.io.InputStream;

public class UrlStreamLoader implements com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, InputStream> {

    private final com.bumptech.glide.load.model.ModelCache<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.model.GlideUrl> modelCache;

    public UrlStreamLoader() {
        this(null);
    }

    public UrlStreamLoader(com.bumptech.glide.load.model.ModelCache<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.model.GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * When the cache holds an entry for this model, that stored instance is used. Otherwise the
     * model is stored under itself, so later equal models resolve to it.
     */
    @Override
    public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(com.bumptech.glide.load.model.GlideUrl model, int width, int height) {
        com.bumptech.glide.load.model.ModelCache<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.model.GlideUrl> local = modelCache;
        if (local != null) {
            com.bumptech.glide.load.model.GlideUrl cached = local.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        return new UrlStreamFetcher(model);
    }

    public static class UrlStreamLoaderFactory implements com.bumptech.glide.load.model.ModelLoaderFactory<com.bumptech.glide.load.model.GlideUrl, InputStream> {

        /**
         * One cache sized 500 is shared by every loader this factory builds.
         */
        private final com.bumptech.glide.load.model.ModelCache<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.model.GlideUrl> cache = new com.bumptech.glide.load.model.ModelCache<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.model.GlideUrl>(500);

        @Override
        public com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory multiFactory) {
            return new UrlStreamLoader(cache);
        }

        @Override
        public void teardown() {

        }

    }

}
