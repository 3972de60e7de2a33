/*
 * Receives the outcome of a request: a Response on success or a MobbError on failure.
 */
package com.sydaro.connect;

public interface RequestCallback {
    public void onSuccess(Response response);

    public void onError(MobbError error);
}
