// Stand-in for OkGo's string callback (com.lzy.okgo.b.c): a(response) success, a(request) start,
// b(response) error, a() finish.
package com.lzy.okgo.b;

import com.lzy.okgo.request.base.Request;

public abstract class c {

    public abstract void a(com.lzy.okgo.model.a<String> response);

    public void a(Request<String, ? extends Request> request) {
    }

    public void b(com.lzy.okgo.model.a<String> response) {
    }

    public void a() {
    }
}
