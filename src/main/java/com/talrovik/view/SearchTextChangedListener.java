/*
 * Callback that receives the full text of a search field after each change.
 */
package com.talrovik.view;

public interface SearchTextChangedListener {

    void change(String text);
}
