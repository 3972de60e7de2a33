package com.sydaro.activity;

/**
 * This activity does not need session token
 */
public interface NoSessionScreen {
}
