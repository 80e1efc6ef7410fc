// Stand-in for OkGo's response (com.lzy.okgo.model.Response): the HTTP code and the body.
package com.lzy.okgo.model;

public class Response<T> {

    private final int code;
    private final T body;

    public Response(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public T body() {
        return body;
    }
}
