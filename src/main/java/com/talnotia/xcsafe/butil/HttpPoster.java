/*
 * Sends form POST requests through OkGo to the server base URL from AppConfig. Each response body
 * reaches a RequestCallback as a string. post adds the base URL, and doPost copies the non-empty
 * parameters, logs the request and starts it. The callback gets onStart when the request begins,
 * then onResult with the body on success or an empty string on error.
 */
package com.talnotia.xcsafe.butil;

import android.content.Context;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.talnotia.xcsafe.bapplication.AppConfig;

import java.util.Map;

public class HttpPoster {

    /**
     * map must not be null, because doPost loops over its keys.
     */
    public static void post(Context ctx, String url, Map<String, String> map, RequestCallback callback) {
        // url is appended to the base address setting as it is, so it must not start with a slash.
        doPost(AppConfig.serverUrl + url, map, callback);
    }

    private static void doPost(String url, Map<String, String> params, final RequestCallback callback) {
        PostRequest<String> request = OkGo.post(url);

        // Entries whose value is null or empty are left out, so the server never receives blank
        // fields.
        for (String key : params.keySet()) {
            if (!TextUtils.isEmpty(params.get(key))) {
                request.params(key, params.get(key));
            }
        }

        LogUtils.log("url", url);
        LogUtils.log("请求参数", request.getParams().toString());

        // execute is asynchronous, and all results come back through the overridden callback
        // methods.
        request.execute(new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.log("返回码", response.code() + "");
                LogUtils.log("postRequest_result", response.body());
                if (callback != null) {
                    callback.onResult(response.body());
                }
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                // 这里可以取到请求对象
                if (callback != null) {
                    // Hands the OkGo request object to the caller before it is sent.
                    callback.onStart(request);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.log("返回码", "error--" + response.code());
                if (callback != null) {
                    // An error is reported as an empty string, so by the result alone a caller
                    // cannot tell it apart from a successful response with an empty body.
                    callback.onResult("");
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

}
