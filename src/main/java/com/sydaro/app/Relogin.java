/*
 * Callback that MobbApp.relogin() invokes when a handler has been stored.
 */
package com.sydaro.app;

public interface Relogin {
    public void relogin();
}
