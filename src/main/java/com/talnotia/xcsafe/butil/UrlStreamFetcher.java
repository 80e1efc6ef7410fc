/*
 * Glide calls loadData to open the connection and get the body stream, then cleanup to close the
 * stream and disconnect. getId supplies the URL's cache key.
 */
package com.talnotia.xcsafe.butil;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the body of a URL for Glide over a plain HttpURLConnection.
 */
public class UrlStreamFetcher implements DataFetcher<InputStream> {

    private final GlideUrl url;
    private HttpURLConnection connection;
    private InputStream stream;

    public UrlStreamFetcher(GlideUrl url) {
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        connection = (HttpURLConnection) url.toURL().openConnection();
        int code = connection.getResponseCode();
        // Integer division accepts only 200 to 299. A 304 gives 3 and a 404 gives 4, and both are
        // thrown as IOException; a response that is not valid HTTP gives -1, and -1 / 100 is 0, so
        // it is thrown too.
        if (code / 100 != 2) {
            throw new IOException("Request failed " + code + ": " + url.toStringUrl());
        }
        stream = connection.getInputStream();
        return stream;
    }

    @Override
    public void cleanup() {
        // A failure to close is ignored so that disconnect still runs.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String getId() {
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
    }
}
