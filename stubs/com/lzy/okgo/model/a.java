// Stand-in for OkGo's response (com.lzy.okgo.model.a): a() is the HTTP code, c() the body.
package com.lzy.okgo.model;

public class a<T> {

    private final int code;
    private final T body;

    public a(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public int a() {
        return code;
    }

    public T c() {
        return body;
    }
}
