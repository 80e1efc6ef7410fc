package com.talnotia.xcsafe.butil;

import android.content.Context;

import java.io.InputStream;

public class UrlStreamLoader implements com.bumptech.glide.load.b.l<com.bumptech.glide.load.b.d, InputStream> {

    private final com.bumptech.glide.load.b.k<com.bumptech.glide.load.b.d, com.bumptech.glide.load.b.d> modelCache;

    public UrlStreamLoader() {
        this(null);
    }

    public UrlStreamLoader(com.bumptech.glide.load.b.k<com.bumptech.glide.load.b.d, com.bumptech.glide.load.b.d> modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * When the cache holds an entry for this model, that stored instance is used. Otherwise the
     * model is stored under itself, so later equal models resolve to it.
     */
    @Override
    public com.bumptech.glide.load.a.c<InputStream> a(com.bumptech.glide.load.b.d model, int width, int height) {
        com.bumptech.glide.load.b.k<com.bumptech.glide.load.b.d, com.bumptech.glide.load.b.d> local = modelCache;
        if (local != null) {
            com.bumptech.glide.load.b.d cached = local.a(model, 0, 0);
            if (cached == null) {
                modelCache.a(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        return new UrlStreamFetcher(model);
    }

    public static class UrlStreamLoaderFactory implements com.bumptech.glide.load.b.m<com.bumptech.glide.load.b.d, InputStream> {

        /**
         * One cache sized 500 is shared by every loader this factory builds.
         */
        private final com.bumptech.glide.load.b.k<com.bumptech.glide.load.b.d, com.bumptech.glide.load.b.d> cache = new com.bumptech.glide.load.b.k<com.bumptech.glide.load.b.d, com.bumptech.glide.load.b.d>(500);

        @Override
        public com.bumptech.glide.load.b.l<com.bumptech.glide.load.b.d, InputStream> a(Context context, com.bumptech.glide.load.b.c multiFactory) {
            return new UrlStreamLoader(cache);
        }

        @Override
        public void a() {

        }

    }

}
