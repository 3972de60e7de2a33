/*
 * Wraps the EditText and cancel view of the view_search layout and turns their events into two
 * optional callbacks. Every text change, whether typed or set in code, sends the full text to the
 * SearchTextChangedListener. Tapping cancel empties the field and then runs the clear listener.
 */
package com.talrovik.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrovik.R;
import com.sydaro.connect.SimpleListener;

public class SearchEditText extends LinearLayout {

    private EditText editText;
    private SearchTextChangedListener searchTextChangedListener;
    private SimpleListener clearListener;

    public SearchEditText(Context context) {
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true);
        editText = (EditText) findViewById(R.id.et_search);
        // Only afterTextChanged is used, so the listener gets the whole resulting text once per
        // edit rather than the changed range.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Listeners are read when the event happens, so replacing one, or setting it to
                // null, takes effect on the next edit.
                if (searchTextChangedListener != null) {
                    searchTextChangedListener.change(s.toString());
                }
            }
        });
        findViewById(R.id.searchCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged first, so a search listener sees an
                // empty string before the clear listener runs.
                editText.setText("");
                if (clearListener != null) {
                    clearListener.perform();
                }
            }
        });
    }

    public void setOnSearchTextChangedListener(SearchTextChangedListener listener) {
        searchTextChangedListener = listener;
    }

    public void setOnClearListener(SimpleListener listener) {
        clearListener = listener;
    }

    public EditText getEditText() {
        return editText;
    }
}
