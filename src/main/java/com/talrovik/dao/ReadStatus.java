/*
 * Four fixed string constants: none, send, delivered and read.
 */
package com.talrovik.dao;

public class ReadStatus {
    public static final String NONE = "none";
    public static final String SEND = "send";
    public static final String DELIVERED = "delivered";
    public static final String READ = "read";
}
