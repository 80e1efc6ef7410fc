// Stand-in for OkGo's base request (com.lzy.okgo.request.base.Request): collects the form
// parameters, posts them through OkHttp and calls the callback on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public abstract class Request<T, R extends Request> {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart((Request<String, ? extends Request>) this);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        OkGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reaches onError as code -1 with a null body and no exception;
                // OkGo's own Response also carries the Throwable, which this stub drops.
                deliver(main, callback, -1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? null : response.body().string();
                deliver(main, callback, response.code(), body);
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final int code, final String body) {
        main.post(new Runnable() {
            @Override
            public void run() {
                com.lzy.okgo.model.Response<String> response = new com.lzy.okgo.model.Response<>(code, body);
                if (code >= 200 && code < 300) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}
