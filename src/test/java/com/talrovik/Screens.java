package com.talrovik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the user sees on a screen. */
public final class Screens {
    private Screens() {
    }

    /** The texts (or, for other views, the ids) of the views with the id that the user sees, top to bottom. */
    public static List<String> shown(View root, int id) {
        List<String> found = new ArrayList<String>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(id));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The child of the list or grid whose view with the id shows the text. */
    public static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row showing " + text);
    }
}
