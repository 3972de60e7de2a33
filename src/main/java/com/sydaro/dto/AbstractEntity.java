/*
 * Base for JSON entities; parseJSON reads the "items" array unless a subclass declares its own
 * getJsonFieldName.
 */
package com.sydaro.dto;

public abstract class AbstractEntity {
    public static String getJsonFieldName() { return "items"; }
}
