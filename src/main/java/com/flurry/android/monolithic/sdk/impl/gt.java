package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gt implements fs {
    gt() {
    }

    @Override
    public void a(fq context, fr callback, gx data, HashMap<String, Object> params) throws Exception {
        gr.access$3400(context, callback, data, params);
    }
}
