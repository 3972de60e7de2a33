/*
 * Untyped callback; caller and listener must agree on the order and types of the arguments.
 */
package com.sydaro.connect;

public interface SimpleListener {
    public void perform(Object... params);
}
