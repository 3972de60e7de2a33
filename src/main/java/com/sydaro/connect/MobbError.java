/*
 * Mutable error value with a numeric code, a message, a tag and an optional JSON body, passed to
 * request error callbacks.
 */
package com.sydaro.connect;

import org.json.JSONObject;

public class MobbError {
    private int errorCode;
    private String message = "";
    private String tag = "";
    private JSONObject json;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        // Unlike setTag, a null message is stored as empty, so getMessage never returns null.
        this.message = message == null ? "" : message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
