/*
 * Receives a response body as a string; overriding onStart is optional.
 */
package com.talnotia.xcsafe.butil;

import com.lzy.okgo.request.base.Request;

public abstract class RequestCallback {

    public void onStart(Request request) {
    }

    public abstract void onResult(String result);

}
