package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz c;
    final String a;
    final long b;

    ha(gz owner, String key, long value) {
        this.c = owner;
        this.a = key;
        this.b = value;
    }

    @Override
    public void a(fq context) throws Exception {
        gz.access$3300(this.c, context, this.a);
        this.c.a(this.a, Long.valueOf(this.b));
    }
}
